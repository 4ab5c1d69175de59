/*
 * Robolectric tests that act on the chat app's profile, picture, album, settings, about and rating
 * screens through their real views, then check both the screen and the state of a chat server
 * started per test. Each test signs a fresh member in up to MenuActivity and reaches a screen
 * through the drawer's settings entry. It acts with click, write, clickText or pick, then waits on
 * server state or on views through TestApp.waitUntil. The server is the shared state: tests read
 * it to see what the app sent and change it to steer replies, as with the album limit, suspension
 * or censorship. Fragments are found by type among the resumed fragments of the activity, dialogs
 * through Robolectric's latest AlertDialog and toasts through its latest Toast, so each step waits
 * for its screen before using it.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.tabs.TabLayout;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.AboutFrag;
import com.m123.chat.android.library.fragment.MyProfileFragment;
import com.m123.chat.android.library.fragment.SettingsFragment;
import com.m123.chat.android.library.fragment.dialog.ContactHotlineDialogFragment;
import com.m123.chat.android.library.fragment.dialog.ContentEditDialogFragment;
import com.m123.chat.android.library.fragment.dialog.ContentUpdateDialogFragment;
import com.m123.chat.android.library.fragment.dialog.PasswordEditDialogFragment;
import com.m123.chat.android.library.fragment.dialog.myprofile.EditProfileBottomSheetDialogFragment;
import com.m123.chat.android.library.fragment.dialog.myprofile.EditProfileContentBottomSheetDialogFragment;
import com.m123.chat.android.library.fragment.dialog.myprofile.OnboardingProfileBottomSheetDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import javax.imageio.ImageIO;

import chatserver.ChatServer;
import chatserver.State;

/** My profile, pictures and albums, settings, about and support. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    /**
     * Set anew by setUp for each test; its state() is read to check what the app sent and is
     * changed to set the conditions of a test.
     */
    private ChatServer server;

    @Before
    public void setUp() {
        // Robolectric keeps static fields from test to test: each test starts as a new process,
        // with no main screen running yet
        ChatApplication.activityDestroyed();
        // A new server for every test, so members and contents never carry over from one test to
        // the next.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        // Activities are finished before the server stops, so no screen is still talking to a
        // stopped server.
        TestApp.finishAll();
        server.stop();
        // Resets the static main-screen marker again, so the next test class also starts as a new
        // process.
        ChatApplication.activityDestroyed();
    }

    // ---------------------------------------------------------------- 18. my profile

    @Test
    public void onboardingLeadsToMyProfileWhereATagIsChosen() {
        // Right after sign-in the onboarding sheet is on screen, and its OK button is what leads
        // to MyProfileFragment here.
        MenuActivity menu = signIn("alice");
        OnboardingProfileBottomSheetDialogFragment onboarding = shown(menu, OnboardingProfileBottomSheetDialogFragment.class);
        click(window(onboarding), R.id.OP_button_ok);
        MyProfileFragment profile = loaded(shown(menu, MyProfileFragment.class));
        View lifestyle = profile.getView().findViewById(R.id.my_profile_rlayout_lifestyle);

        click(lifestyle, R.id.section_image);
        EditProfileBottomSheetDialogFragment edit = editor(menu);
        // The page dots are round.
        View dot = ((ViewGroup) ((TabLayout) window(edit).findViewById(R.id.EP_tabDots)).getTabAt(0).getCustomView()).getChildAt(0);
        // A width above zero proves the dot was laid out, equal sides make it round, and the first
        // tab's dot must be the selected one.
        assertTrue(dot.getWidth() > 0 && dot.getWidth() == dot.getHeight() && dot.isSelected());
        clickText(window(edit), "Sport");
        edit.dismiss();

        // The choice reaches the server only after the editor is dismissed; 2101 is the tag id
        // this test expects the server to hold for "Sport".
        TestApp.waitUntil(() -> server.state().user("alice").tags.contains(2101));
        // The message of the assert is the section's text, so a failure shows what the screen held
        // instead.
        assertTrue(TestApp.screenText(lifestyle), TestApp.screenText(lifestyle).contains("Sport"));
    }

    @Test
    public void commentIsSavedThenDeleted() {
        MenuActivity menu = signIn("bella");
        MyProfileFragment profile = myProfile(menu);
        TextView comment = profile.getView().findViewById(R.id.MP_text_comment);

        click(profile.getView(), R.id.MP_image_comment);
        write(window(editor(menu)), R.id.EPT_editText, "I like long walks by the sea");
        click(window(editor(menu)), R.id.EPT_button_validate);
        // Waits on the server first, then on the label, as the label is updated only once the save
        // succeeds.
        TestApp.waitUntil(() -> "I like long walks by the sea".equals(server.state().user("bella").comment));
        TestApp.waitUntil(() -> "I like long walks by the sea".contentEquals(comment.getText()));

        // Emptying the saved comment deletes it
        click(profile.getView(), R.id.MP_image_comment);
        write(window(editor(menu)), R.id.EPT_editText, "");
        click(window(editor(menu)), R.id.EPT_button_validate);
        TestApp.waitUntil(() -> server.state().user("bella").comment == null);
        TestApp.waitUntil(() -> comment.getText().length() == 0);
        // With the text empty, the field falls back to the "not specified" hint.
        assertEquals(menu.getString(R.string.not_specified), String.valueOf(comment.getHint()));
    }

    @Test
    public void datingGendersAreSavedAsOneValue() {
        MenuActivity menu = signIn("chloe");
        MyProfileFragment profile = myProfile(menu);
        View dating = profile.getView().findViewById(R.id.my_profile_rlayout_dating);
        // A new member starts with datingSex 3, the value this test reads as women and men.
        assertEquals(3, server.state().user("chloe").datingSex);

        // Women and men (3) less men gives women (2)
        click(dating, R.id.section_image);
        EditProfileBottomSheetDialogFragment edit = editor(menu);
        clickText(window(edit), menu.getString(R.string.profileDatingMan));
        edit.dismiss();

        TestApp.waitUntil(() -> server.state().user("chloe").datingSex == 2);
        // Changing the genders must leave datingType untouched.
        assertEquals(3, server.state().user("chloe").datingType);
        assertFalse(TestApp.screenText(dating).contains(menu.getString(R.string.profileDatingMan)));
        assertTrue(TestApp.screenText(dating).contains(menu.getString(R.string.profileDatingWoman)));
    }

    // ---------------------------------------------------------------- 19. pictures and albums

    @Test
    public void profilePictureIsUploadedThenShown() {
        MenuActivity menu = signIn("emma");
        MyProfileFragment profile = myProfile(menu);

        click(profile.getView(), R.id.MP_imagebutton_picture);
        EditProfileContentBottomSheetDialogFragment upload = shown(menu, EditProfileContentBottomSheetDialogFragment.class);
        click(window(upload), R.id.EPC_linear_gallery);
        // Answers the gallery request the sheet started with a red 64x48 JPEG.
        pick(menu, jpeg(Color.RED));
        // The sheet leaves the fragment manager once the upload is accepted.
        TestApp.waitUntil(() -> !upload.isAdded());
        State.Content picture = server.state().user("emma").picture;
        assertNotNull(picture);
        assertEquals("image/jpeg", picture.mimeType);
        assertEquals(menu.getString(R.string.settings_profile_picture_uploaded), toast());

        // Back on my profile, the picture comes from the server
        menu.getOnBackPressedDispatcher().onBackPressed();
        MyProfileFragment again = myProfile(menu, shown(menu, SettingsFragment.class));
        ImageView image = again.getView().findViewById(R.id.MP_image_picture);
        TestApp.waitUntil(() -> picture(image) != null);
        Bitmap shown = picture(image);
        BufferedImage sent = read(picture.bytes);
        // Only the size is compared: pixels of a re-decoded JPEG need not match the sent ones
        // exactly.
        assertEquals(sent.getWidth(), shown.getWidth());
        assertEquals(sent.getHeight(), shown.getHeight());
        // The trash button shows only once a profile picture exists.
        assertTrue(again.getView().findViewById(R.id.MP_imagebutton_trash).isShown());
    }

    @Test
    public void albumPictureIsSetAsProfilePictureMovedAndDeleted() {
        MenuActivity menu = signIn("fanny");
        MyProfileFragment profile = myProfile(menu);
        // Taps the pseudo button, then the public album header, then its new-picture button, to
        // reach the upload sheet for the public album.
        click(profile.getView(), R.id.MP_button_pseudo);
        click(profile.getView(), R.id.MP_image_picture_public);
        click(profile.getView(), R.id.MP_button_picture_public_new);
        EditProfileContentBottomSheetDialogFragment upload = shown(menu, EditProfileContentBottomSheetDialogFragment.class);
        click(window(upload), R.id.EPC_linear_gallery);
        pick(menu, jpeg(Color.BLUE));
        TestApp.waitUntil(() -> !upload.isAdded());
        // Index 2 of albumStatuses counts public album pictures; an album upload leaves the
        // profile picture unset.
        assertEquals(1, albumStatuses("fanny")[2]);
        assertNull(server.state().user("fanny").picture);

        menu.getOnBackPressedDispatcher().onBackPressed();
        profile = myProfile(menu, shown(menu, SettingsFragment.class));
        click(profile.getView(), R.id.MP_button_pseudo);
        click(profile.getView(), R.id.MP_image_picture_public);
        GridView publicAlbum = profile.getView().findViewById(R.id.MP_grid_picture_public);
        // Waits for both the one grid cell and its downloaded bitmap, since the cell exists before
        // its picture is loaded.
        TestApp.waitUntil(() -> publicAlbum.getChildCount() == 1
                && picture(publicAlbum.getChildAt(0).findViewById(R.id.imageViewContent)) != null);

        // Set as profile picture
        ContentUpdateDialogFragment update = tapFirst(menu, publicAlbum);
        // Moving is offered for a public picture; the same option is hidden for a private one
        // further down.
        assertTrue(window(update).findViewById(R.id.CU_relative_move_picture).isShown());
        click(window(update), R.id.CU_relative_profile_picture);
        TestApp.waitUntil(() -> !update.isAdded());
        assertNotNull(server.state().user("fanny").picture);

        // Move to the private album
        ContentUpdateDialogFragment move = tapFirst(menu, publicAlbum);
        click(window(move), R.id.CU_relative_move_picture);
        TestApp.waitUntil(() -> !move.isAdded());
        // After the move the picture counts as private (index 1) and no longer as public (index
        // 2).
        assertEquals(1, albumStatuses("fanny")[1]);
        assertEquals(0, albumStatuses("fanny")[2]);
        // profile is reassigned above, so it can't be used inside a lambda; this local holds the
        // same view for the waits.
        View shownProfile = profile.getView();
        TestApp.waitUntil(() -> publicAlbum.getChildCount() == 0 && shownProfile.findViewById(R.id.MP_text_no_picture_public).isShown());
        click(profile.getView(), R.id.MP_image_picture_private);
        GridView privateAlbum = profile.getView().findViewById(R.id.MP_grid_picture_private);
        TestApp.waitUntil(() -> privateAlbum.getChildCount() == 1);

        // Delete it, once confirmed
        ContentUpdateDialogFragment delete = tapFirst(menu, privateAlbum);
        assertFalse(window(delete).findViewById(R.id.CU_relative_move_picture).isShown());
        // Deleting asks for confirmation first; confirm presses the positive button of that
        // dialog.
        click(window(delete), R.id.CU_relative_delete_picture);
        confirm();
        TestApp.waitUntil(() -> !delete.isAdded());
        // The server count drops before the grid is checked, so the grid is known to reflect the
        // deletion.
        TestApp.waitUntil(() -> albumStatuses("fanny")[1] == 0);
        TestApp.waitUntil(() -> privateAlbum.getChildCount() == 0 && shownProfile.findViewById(R.id.MP_text_no_picture_private).isShown());
    }

    @Test
    public void censoredPictureIsToldAndReplacedAfterAWarningThenDeleted() {
        MenuActivity menu = signIn("gaby");
        // Uploads a blank 50x40 bitmap straight through the manager, bypassing the screens, and
        // expects 0 back; the server is then told the picture is censored.
        assertEquals(0, ChatApplication.getInstance().getManager()
                .uploadProfilePicture(Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888)));
        server.state().user("gaby").pictureCensored = true;

        MyProfileFragment profile = myProfile(menu);
        String told = menu.getString(R.string.dialogMyProfilePictureProfileCensoredDescription);
        // Opening the profile should show a dialog with the censorship text; the wait checks the
        // text through the dialog's decor view.
        TestApp.waitUntil(() -> latestDialog() != null && latestDialog().isShowing()
                && TestApp.screenText(latestDialog().getWindow().getDecorView()).contains(told));
        AlertDialog censored = latestDialog();
        censored.dismiss();

        click(profile.getView(), R.id.MP_imagebutton_picture);
        // Compared by reference: a new dialog is the upload warning, not the censorship one
        // dismissed before.
        TestApp.waitUntil(() -> latestDialog() != censored);
        assertTrue(TestApp.screenText(latestDialog().getWindow().getDecorView())
                .contains(menu.getString(R.string.dialogUploadAuthorizedWarningTitle)));
        confirm();
        // After the warning, the app opens ContentEditDialogFragment rather than the bottom sheet
        // the other uploads use.
        ContentEditDialogFragment edit = shown(menu, ContentEditDialogFragment.class);
        click(window(edit), R.id.content_relative_gallery);
        pick(menu, jpeg(Color.GREEN));
        TestApp.waitUntil(() -> !edit.isAdded());
        // A new accepted upload clears the censored flag on the server.
        assertFalse(server.state().user("gaby").pictureCensored);
        assertEquals(menu.getString(R.string.settings_profile_picture_uploaded), toast());

        // Delete the profile picture, once confirmed
        click(profile.getView(), R.id.MP_imagebutton_trash);
        confirm();
        TestApp.waitUntil(() -> server.state().user("gaby").picture == null);
        // The trash button hides once the server holds no picture.
        TestApp.waitUntil(() -> !profile.getView().findViewById(R.id.MP_imagebutton_trash).isShown());
    }

    @Test
    public void uploadsRefusedByTheServerAreTold() {
        MenuActivity menu = signIn("hanna");
        MyProfileFragment profile = myProfile(menu);

        // The same picture twice
        click(profile.getView(), R.id.MP_imagebutton_picture);
        EditProfileContentBottomSheetDialogFragment first = shown(menu, EditProfileContentBottomSheetDialogFragment.class);
        click(window(first), R.id.EPC_linear_gallery);
        pick(menu, jpeg(Color.RED));
        // The first red picture is accepted and closes its sheet.
        TestApp.waitUntil(() -> !first.isAdded());
        click(profile.getView(), R.id.MP_imagebutton_picture);
        EditProfileContentBottomSheetDialogFragment second = shown(menu, EditProfileContentBottomSheetDialogFragment.class);
        click(window(second), R.id.EPC_linear_gallery);
        // Two calls with one colour give the same JPEG file content, which the server then refuses
        // as already sent.
        pick(menu, jpeg(Color.RED));
        TestApp.waitUntil(() -> menu.getString(R.string.settings_profile_picture_alreadyExist).equals(toast()));
        // A refused upload leaves the sheet open; the test closes it itself.
        assertTrue(second.isAdded());
        second.dismiss();

        // A full album
        server.state().albumMaxContents = 0;
        click(profile.getView(), R.id.MP_button_pseudo);
        click(profile.getView(), R.id.MP_image_picture_private);
        click(profile.getView(), R.id.MP_button_picture_private_new);
        EditProfileContentBottomSheetDialogFragment album = shown(menu, EditProfileContentBottomSheetDialogFragment.class);
        click(window(album), R.id.EPC_linear_gallery);
        pick(menu, jpeg(Color.CYAN));
        TestApp.waitUntil(() -> menu.getString(R.string.settings_profile_picture_maxMedia).equals(toast()));
        album.dismiss();

        // A member who may not upload is told so, and gets no picker
        server.state().user("hanna").suspended = true;
        // Kept so the wait below can tell a newly created dialog from any earlier one.
        AlertDialog before = latestDialog();
        click(profile.getView(), R.id.MP_button_picture_private_new);
        TestApp.waitUntil(() -> latestDialog() != before);
        assertTrue(TestApp.screenText(latestDialog().getWindow().getDecorView())
                .contains(menu.getString(R.string.dialogUploadAuthorizedErrorTitle)));
        confirm();
        // No upload sheet is resumed, so the member got no picker.
        assertNull(find(menu, EditProfileContentBottomSheetDialogFragment.class));
    }

    // ---------------------------------------------------------------- 20. settings

    @Test
    public void settingsChangeOptInAndPasswordThenLogOut() {
        MenuActivity menu = signIn("irene");
        // Position 6 of the drawer is the one that opens SettingsFragment in these tests.
        SettingsFragment settings = drawer(menu, 6, SettingsFragment.class);

        CompoundButton optIn = settings.getView().findViewById(R.id.Settings_switch_optin);
        // A new member starts with opt-in off.
        assertFalse(optIn.isChecked());
        optIn.performClick();
        TestApp.waitUntil(() -> server.state().user("irene").optIn);

        click(settings.getView(), R.id.Settings_linear_pwd);
        PasswordEditDialogFragment password = shown(menu, PasswordEditDialogFragment.class);
        changePassword(password, "secret12", "newpass99", "newpass99");
        TestApp.waitUntil(() -> !password.isAdded());
        assertEquals("newpass99", server.state().user("irene").password);
        // The new password is saved both on the server and in the app's preferences.
        assertEquals("newpass99", new AppPreferences(menu).getStringPrefs("PREFERENCES_PASSWORD"));

        click(settings.getView(), R.id.Settings_linear_logout);
        confirm();
        // Logging out finishes MenuActivity and turns auto-login off.
        TestApp.waitUntil(menu::isFinishing);
        assertFalse(new AppPreferences(menu).getBooleanPrefs("PREFERENCES_AUTO_LOGIN"));
    }

    @Test
    public void passwordRulesAreToldAndNothingIsSent() {
        MenuActivity menu = signIn("julia");
        SettingsFragment settings = drawer(menu, 6, SettingsFragment.class);
        click(settings.getView(), R.id.Settings_linear_pwd);
        PasswordEditDialogFragment password = shown(menu, PasswordEditDialogFragment.class);
        TextView error = window(password).findViewById(R.id.Password_text_error);

        // Each case is tried in turn on the same dialog: empty current, wrong current, two
        // different new ones, new equal to current, then a new one with a space.
        changePassword(password, "", "newpass99", "newpass99");
        assertEquals(menu.getString(R.string.passwordEmpty), error.getText().toString());
        changePassword(password, "wrong123", "newpass99", "newpass99");
        assertEquals(menu.getString(R.string.settings_password_current_error), error.getText().toString());
        changePassword(password, "secret12", "newpass99", "newpass98");
        assertEquals(menu.getString(R.string.passwordNotEqual), error.getText().toString());
        changePassword(password, "secret12", "secret12", "secret12");
        assertEquals(menu.getString(R.string.settings_password_error), error.getText().toString());
        changePassword(password, "secret12", "new pass", "new pass");
        assertEquals(menu.getString(R.string.passwordError), error.getText().toString());

        // The condition holds from the start, so this returns without waiting on any state; it
        // comes just before the checks that nothing was sent.
        TestApp.waitUntil(() -> true);
        assertTrue(password.isAdded());
        // The member's password is still "secret12", the one the earlier cases treat as current.
        assertEquals("secret12", server.state().user("julia").password);
    }

    @Test
    public void birthdateAndDepartmentAreChangedFromMyProfile() {
        MenuActivity menu = signIn("karen");
        MyProfileFragment profile = myProfile(menu);
        TextView ageAndLocation = profile.getView().findViewById(R.id.MP_text_location);

        // Department: the second page of the age and location editor
        click(profile.getView(), R.id.MP_image_location);
        EditProfileBottomSheetDialogFragment edit = editor(menu);
        ((ViewPager2) window(edit).findViewById(R.id.EP_viewPager)).setCurrentItem(1, false);
        // The department list loads after the page is shown, so the wait is for an entry starting
        // with "13 - ".
        TestApp.waitUntil(() -> TestApp.screenText(window(edit)).contains("13 - "));
        clickText(window(edit), "13 - Bouches-du-Rhône");
        TestApp.waitUntil(() -> "13".equals(server.state().user("karen").department));
        TestApp.waitUntil(() -> !edit.isAdded());
        // The age and location line ends with the new department number.
        assertTrue(ageAndLocation.getText().toString(), ageAndLocation.getText().toString().endsWith("13"));

        // Birthdate: a day picked in the calendar
        click(profile.getView(), R.id.MP_image_location);
        EditProfileBottomSheetDialogFragment edit2 = editor(menu);
        click(window(edit2), R.id.EPDP_edittext_birthdate);
        MaterialDatePicker<?> picker = shown(menu, MaterialDatePicker.class);
        // A one-cell array lets the recursive find hand the found view back.
        View[] day = new View[1];
        find(window(picker), "20", day);
        // The day cell's parent is the month's adapter view; an item click with the cell's
        // position and id is how the picker takes a day.
        AdapterView<?> month = (AdapterView<?>) day[0].getParent();
        int position = month.getPositionForView(day[0]);
        month.performItemClick(day[0], position, month.getItemIdAtPosition(position));
        // The picker's day is a UTC midnight; the app saves that same day in any time zone
        LocalDate picked = LocalDate.of(1990, 5, 20);
        // The picker holds the day as UTC-midnight milliseconds, so it is read back in UTC to get
        // 20 May 1990.
        assertEquals(picked, Instant.ofEpochMilli((Long) picker.getSelection()).atZone(ZoneOffset.UTC).toLocalDate());
        click(window(picker), com.google.android.material.R.id.confirm_button);
        TestApp.waitUntil(() -> picked.equals(server.state().user("karen").birthDate));
        TestApp.waitUntil(() -> !edit2.isAdded());
        assertEquals(menu.getString(R.string.settings_profile_updated), toast());
    }

    @Test
    public void accountIsDeletedFromTheSettingsMenu() {
        MenuActivity menu = signIn("laura");
        drawer(menu, 6, SettingsFragment.class);
        // The delete item becomes visible in the options menu only once the settings screen is
        // shown.
        TestApp.waitUntil(() -> shadowOf(menu).getOptionsMenu().findItem(R.id.menu_account_delete).isVisible());

        shadowOf(menu).getOptionsMenu().performIdentifierAction(R.id.menu_account_delete, 0);
        confirm();

        TestApp.waitUntil(() -> server.state().user("laura").deleted);
        TestApp.waitUntil(menu::isFinishing);
        // After deletion, the saved login is gone from the preferences.
        assertNull(new AppPreferences(menu).getStringPrefs("PREFERENCES_LOGIN"));
    }

    // ---------------------------------------------------------------- 21. about and support

    @Test
    public void hotlineMessageIsSentAfterTheCaptcha() {
        MenuActivity menu = signIn("nina");
        AboutFrag about = about(menu);

        click(about.getView(), R.id.FA_text_customercare_contact);
        ContactHotlineDialogFragment hotline = shown(menu, ContactHotlineDialogFragment.class);
        // The mail field is filled in from the member's e-mail.
        assertEquals("nina@example.com", ((TextView) window(hotline).findViewById(R.id.edittextContactHotlineMail)).getText().toString());
        // Row 1 of the reasons list; its title is checked below as contactHotlineReason2.
        chooseReason(hotline, 1);
        write(window(hotline), R.id.edittextContactHotlineMessage, "I cannot find my photos anymore.");
        click(window(hotline), R.id.btnContactHotlineSend);

        TestApp.waitUntil(() -> !hotline.isAdded());
        State.HotlineMail mail = server.state().hotlineMails().get(0);
        // The server records the sender by persistent id, next to the form's fields.
        assertEquals(server.state().user("nina").persistentId, mail.senderPersistentId());
        assertEquals(menu.getString(R.string.contactHotlineReason2), mail.fields().get("title"));
        assertEquals("I cannot find my photos anymore.", mail.fields().get("message"));
        assertEquals(menu.getString(R.string.contactHotlineSended), toast());
    }

    @Test
    public void hotlineFormRulesAreTold() {
        MenuActivity menu = signIn("olga");
        AboutFrag about = about(menu);
        click(about.getView(), R.id.FA_text_customercare_contact);
        ContactHotlineDialogFragment hotline = shown(menu, ContactHotlineDialogFragment.class);

        write(window(hotline), R.id.edittextContactHotlineMessage, "I cannot find my photos anymore.");
        click(window(hotline), R.id.btnContactHotlineSend);
        // The message alone is refused when no reason is chosen.
        assertEquals(menu.getString(R.string.contactHotlineReasonEmpty), toast());
        chooseReason(hotline, 0);
        write(window(hotline), R.id.edittextContactHotlineMessage, "Too short.");
        click(window(hotline), R.id.btnContactHotlineSend);
        // With reason 0 chosen, the ten-character message is refused.
        assertEquals(menu.getString(R.string.contactHotlineMessageInvalid), toast());

        TestApp.waitUntil(() -> true);
        assertTrue(hotline.isAdded());
        assertTrue(server.state().hotlineMails().isEmpty());
    }

    @Test
    public void aboutLinksOpenTheBrowserOrTellThereIsNone() {
        MenuActivity menu = signIn("paula");
        AboutFrag about = about(menu);

        click(about.getView(), R.id.FA_text_cgu);
        // With no activity for https links, nothing is started and the app says so.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.noBrowserFound), toast());

        // Registers a fake browser activity whose filter matches VIEW, DEFAULT and the https
        // scheme, so a link intent now resolves.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(menu.getPackageManager()).addActivityIfNotPresent(browser);
        try {
            shadowOf(menu.getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            // Checked exceptions from the shadow package manager fail the test.
            throw new AssertionError(e);
        }
        click(about.getView(), R.id.FA_text_cgu);
        // getNextStartedActivity removes the intent it returns, so each link is checked against
        // its own started activity.
        assertEquals(menu.getString(R.string.cgu_link), shadowOf(menu).getNextStartedActivity().getDataString());
        click(about.getView(), R.id.FA_text_privacystatement);
        assertEquals(menu.getString(R.string.privacyStatement_link), shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void lowRatingAsksForFeedbackSentToTheHotline() {
        MenuActivity menu = ratingShown("quinn");
        AlertDialog rating = latestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(2);
        confirm();

        TestApp.waitUntil(() -> latestDialog() != rating);
        AlertDialog feedback = latestDialog();
        ((TextView) feedback.findViewById(R.id.editRating)).setText("The search could be faster.");
        confirm();

        TestApp.waitUntil(() -> !server.state().hotlineMails().isEmpty());
        State.HotlineMail mail = server.state().hotlineMails().get(0);
        // The mail title is built from the rating value, here 2.
        assertEquals(String.format(menu.getString(R.string.ratingFeedback_mail_title), 2), mail.fields().get("title"));
        assertEquals("The search could be faster.", mail.fields().get("message"));
        // The plain toast text is read here, not toast(), with a wait as the toast follows the
        // server's answer.
        TestApp.waitUntil(() -> menu.getString(R.string.ratingFeedback_mail_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void highRatingOpensTheStoreAndIsNotAskedAgain() {
        MenuActivity menu = ratingShown("rose");
        ((RatingBar) latestDialog().findViewById(R.id.ratingBar)).setRating(5);
        confirm();

        TestApp.waitUntil(() -> !latestDialog().isShowing());
        // A rating of 5 opens the store page for this package.
        assertEquals("market://details?id=" + menu.getPackageName(), shadowOf(menu).getNextStartedActivity().getDataString());
        // Saving this flag is what stops the rating dialog from being asked again.
        assertTrue(new AppPreferences(menu).getBooleanPrefs("PREFERENCES_RATING_REVIEW_NOT_DISPLAY"));
    }

    // ---------------------------------------------------------------- helpers

    /** A new member, activated as by the e-mail link, signed in up to the main screen. */
    private MenuActivity signIn(String pseudo) {
        // Creates the member through TestApp, marks them active on the server, then opens the main
        // screen for them.
        TestApp.member(pseudo);
        server.state().activate(pseudo);
        return TestApp.menu(pseudo);
    }

    private static <T extends Fragment> T drawer(MenuActivity menu, int position, Class<T> screen) {
        ListView list = menu.findViewById(R.id.listViewLeftDrawer);
        // The row view is built from the adapter rather than read from the list's children, so the
        // click does not depend on rows being laid out; the row id passed is the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shown(menu, screen);
    }

    private static MyProfileFragment myProfile(MenuActivity menu) {
        // Goes through settings each time: drawer entry 6, then the profile row.
        return myProfile(menu, drawer(menu, 6, SettingsFragment.class));
    }

    /**
     * Used where SettingsFragment is already on screen, as after a back press from the profile.
     */
    private static MyProfileFragment myProfile(MenuActivity menu, SettingsFragment settings) {
        click(settings.getView(), R.id.Settings_linear_profile);
        return loaded(shown(menu, MyProfileFragment.class));
    }

    private static MyProfileFragment loaded(MyProfileFragment profile) {
        // The profile has loaded once its progress bar is hidden.
        TestApp.waitUntil(() -> !profile.getView().findViewById(R.id.MP_progressbar).isShown());
        return profile;
    }

    private static AboutFrag about(MenuActivity menu) {
        click(drawer(menu, 6, SettingsFragment.class).getView(), R.id.Settings_linear_about);
        return shown(menu, AboutFrag.class);
    }

    private static EditProfileBottomSheetDialogFragment editor(MenuActivity menu) {
        EditProfileBottomSheetDialogFragment edit = shown(menu, EditProfileBottomSheetDialogFragment.class);
        // Ready when the view exists, its progress bar is hidden, the pager has an adapter, and
        // the pager's inner list holds at least one page view.
        TestApp.waitUntil(() -> edit.getView() != null && !edit.getView().findViewById(R.id.EP_progressbar).isShown()
                && ((ViewPager2) edit.getView().findViewById(R.id.EP_viewPager)).getAdapter() != null
                && ((ViewGroup) ((ViewPager2) edit.getView().findViewById(R.id.EP_viewPager)).getChildAt(0)).getChildCount() > 0);
        return edit;
    }

    /** The rating dialog of a member who saw the main screen three times before, 90 s in. */
    private MenuActivity ratingShown(String pseudo) {
        MenuActivity menu = signIn(pseudo);
        // Sets the earlier view count to 3 and moves the main looper clock 91 s, past the 90 s of
        // the comment above.
        new AppPreferences(menu).setIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        drawer(menu, 6, SettingsFragment.class);
        // Opening settings comes before the check; the dialog must be showing, hold a rating bar
        // and a title built from the app name.
        assertTrue(latestDialog() != null && latestDialog().findViewById(R.id.ratingBar) != null && latestDialog().isShowing());
        assertTrue(TestApp.screenText(latestDialog().getWindow().getDecorView()).contains(
                String.format(menu.getString(R.string.rating_title), menu.getString(R.string.app_name))));
        return menu;
    }

    /**
     * Fills all three fields then presses the button, without waiting; callers wait or check the
     * error text themselves.
     */
    private static void changePassword(PasswordEditDialogFragment dialog, String current, String password, String again) {
        write(window(dialog), R.id.Password_edit_current_pwd, current);
        write(window(dialog), R.id.Password_edit_new_pwd, password);
        write(window(dialog), R.id.Password_edit_new2_pwd, again);
        click(window(dialog), R.id.Password_button);
    }

    private static void chooseReason(ContactHotlineDialogFragment hotline, int position) {
        ListView reasons = window(hotline).findViewById(R.id.listViewContactHotlineReason);
        // Uses the laid-out row at that position, so the list must already show it.
        reasons.performItemClick(reasons.getChildAt(position), position, position);
    }

    private static ContentUpdateDialogFragment tapFirst(MenuActivity menu, GridView album) {
        // Taps the first cell with position and id 0 and returns the picture menu it opens.
        album.performItemClick(album.getChildAt(0), 0, 0);
        return shown(menu, ContentUpdateDialogFragment.class);
    }

    /** The member's album pictures on the server, counted by status: [1] private, [2] public. */
    private int[] albumStatuses(String pseudo) {
        String owner = server.state().user(pseudo).persistentId;
        // Three cells so that status 0, 1 and 2 can each be counted; only contents of type 0 owned
        // by the member are counted.
        int[] counts = new int[3];
        server.state().contents().stream().filter(c -> owner.equals(c.owner) && c.type == 0).forEach(c -> counts[c.albumStatus]++);
        return counts;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(MenuActivity menu, Class<T> type) {
        // The first matching fragment in the manager's order wins; fragments not yet resumed are
        // skipped, and null comes back if none matches.
        for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return (T) f;
            }
        }
        return null;
    }

    private static <T extends Fragment> T shown(MenuActivity menu, Class<T> type) {
        // Waits until the fragment is resumed, then looks it up again, since the waiting condition
        // keeps no reference.
        TestApp.waitUntil(() -> find(menu, type) != null);
        return find(menu, type);
    }

    private static View window(DialogFragment dialog) {
        // The dialog must already exist, as getDialog() is dereferenced at once.
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static AlertDialog latestDialog() {
        // The latest AlertDialog created, whether or not it is still shown; tests compare
        // references to spot a new one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The positive button of the dialog on screen. */
    private static void confirm() {
        AlertDialog dialog = latestDialog();
        // Fails at once when no dialog is showing, rather than pressing a hidden button.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the dialog is gone, so the next step sees the screen that follows it.
        TestApp.waitUntil(() -> !dialog.isShowing());
    }

    private static void click(View root, int id) {
        View view = root.findViewById(id);
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test here.
        assertNotNull(view);
        assertTrue(view.performClick());
        TestApp.waitUntil(() -> true);
    }

    private static void write(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Taps the shown text, through the nearest view that listens to taps. */
    private static void clickText(View root, String text) {
        // The first visible view whose text matches exactly is taken; the loop below climbs to the
        // nearest ancestor with a click listener.
        View[] found = new View[1];
        find(root, text, found);
        assertNotNull("no view shows " + text, found[0]);
        View view = found[0];
        // Stops at the root too, where performClick then fails the assert if nothing listens.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        TestApp.waitUntil(() -> true);
    }

    private static void find(View view, String text, View[] found) {
        // Depth-first; stops once a match is held and skips views not visible along with
        // everything inside them.
        if (found[0] != null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // contentEquals compares the text as characters, so styled text matches its plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found[0] = view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The text of the last toast the app showed (its own layout or a plain one). */
    private static String toast() {
        // Null when the app has shown no toast yet.
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // The app's own toast layout keeps its text in toast_text; a plain toast gives its text
        // through the shadow instead.
        if (toast.getView() != null && toast.getView().findViewById(R.id.toast_text) != null) {
            return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The picture the view shows, if a downloaded one. */
    private static Bitmap picture(ImageView view) {
        // Any drawable other than a BitmapDrawable, such as a placeholder, gives null.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** A JPEG file of one colour, as a gallery gives it. */
    private static Uri jpeg(Color color) {
        try {
            // A 64x48 image in one colour, written as a temporary JPEG that is removed when the
            // JVM exits; a file: Uri stands for the gallery's answer.
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            File file = File.createTempFile("picture", ".jpg");
            file.deleteOnExit();
            ImageIO.write(image, "jpg", file);
            return Uri.fromFile(file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Decodes the bytes the server stored so their size can be compared with what the screen
     * shows.
     */
    private static BufferedImage read(byte[] jpeg) {
        try {
            return ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the picker the app started with the picture, as the gallery would. */
    private static void pick(MenuActivity menu, Uri picture) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Waits until the app starts an activity for a result; the assignment inside the lambda
        // keeps the request, and reading it also removes it from the shadow's queue.
        TestApp.waitUntil(() -> (started[0] = shadowOf(menu).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_GET_CONTENT, started[0].intent.getAction());
        // Hands back RESULT_OK with the picture's Uri as data, which the activity receives as the
        // gallery's answer.
        shadowOf(menu).receiveResult(started[0].intent, Activity.RESULT_OK, new Intent().setData(picture));
    }
}
