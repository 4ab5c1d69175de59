/*
 * Drives the app under Robolectric from its launcher through the start screen, member login,
 * lost-identifier mails, account creation, guest access and social-account creation, checking both
 * the screens and the state the chat server records. Each test gets a new server in setUp, and
 * tearDown finishes the activities, stops the server and resets the app's static menu flag, so one
 * test's screens and statics do not reach the next. Credentials planted in AppPreferences before a
 * launch choose which start path runs. Helpers type, click and tick views by id and read back
 * field errors, the latest toast and the latest shown dialog. Replies that arrive later are
 * awaited with TestApp.waitUntil rather than asserted at once.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.CreateSocialAccountActivity;
import com.m123.chat.android.library.activity.FreeAccessActivity;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.VipEntranceActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import chatserver.ChatServer;
import chatserver.State;

/** The app's start and its account screens, from the launcher, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Reassigned by the test that stops and restarts the server, so tearDown always stops the
     * instance that is running.
     */
    private ChatServer server;

    @Before
    public void setUp() {
        // A new server per test, holding only the members each test adds through TestApp.member.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.finishAll();
        // Stopped after the activities are finished, and before the static menu state is reset
        // below.
        server.stop();
        // A new process starts with no menu running; the app's statics outlive one test here.
        ChatApplication.activityDestroyed();
    }

    // ------------------------------------------------------------------ start

    @Test
    public void startSignsInWithSavedCredentials() {
        TestApp.member("alice");
        // TestApp.menu signs in with the member's saved credentials and returns the main menu that
        // the start opened.
        MenuActivity menu = TestApp.menu("alice");
        assertEquals("alice", ChatApplication.getInstance().getManager().getUser().getNickname());
        // The server sets the connection date only when a sign-in reached it, so this shows the
        // menu came from a real sign-in.
        assertTrue(server.state().user("alice").connectionDate != null);
        assertFalse(menu.isFinishing());
    }

    @Test
    public void startShowsTheUpdatePromptBeforeTheMenu() {
        TestApp.member("anna");
        // The test expects the update prompt, so this last version name must count as newer than
        // the app's own.
        server.state().lastVersionName = "99.5";
        saveCredentials("anna", "secret12", true);
        // TestApp.launch starts the launcher screen, and TestApp.next returns the MainActivity it
        // opened.
        MainActivity main = TestApp.next(TestApp.launch(), MainActivity.class);
        TestApp.waitUntil(() -> dialogText().contains(main.getString(R.string.versioningDialogText)));
        // While the prompt is up, no screen has been started, because the saved sign-in waits for
        // the user's answer.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Answering "not now" lets the start go on to the menu with the saved credentials.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNotNow).performClick();
        TestApp.next(main, MenuActivity.class);
    }

    @Test
    public void startTellsBlockedNetworkAndDevice() {
        // The app reaches the local server from the loopback address, so blocking it blocks this
        // device.
        server.state().blockedIps.add("127.0.0.1");
        MainActivity main = TestApp.next(TestApp.launch(), MainActivity.class);
        TestApp.waitUntil(() -> dialogText().contains(main.getString(R.string.forbiddenIpAddressMessage)));
        // The entry buttons stay hidden, so a blocked user cannot go on to log in or create an
        // account.
        assertFalse(main.findViewById(R.id.MA_linear_buttons).isShown());
        // Cleared so that the second launch is refused only because of the device id.
        server.state().blockedIps.clear();

        // Sets the Android id the device reports, which the server then finds on its list of
        // banned ids.
        Settings.Secure.putString(ChatApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server.state().bannedMobileIds.add("device-1");
        MainActivity again = TestApp.next(TestApp.launch(), MainActivity.class);
        TestApp.waitUntil(() -> dialogText().contains(again.getString(R.string.forbiddenMobileIdMessage)));
        assertFalse(again.findViewById(R.id.MA_linear_buttons).isShown());
    }

    @Test
    public void startWithoutConfigurationStillOffersTheEntries() {
        server.stop();
        // With no server, the start request fails, yet welcome() still sees the entry buttons
        // appear.
        MainActivity main = welcome();
        assertEquals(main.getString(R.string.httpFailure), toastText());
        // Restarted so that tearDown has a running server to stop.
        server = TestApp.startServer();
    }

    @Test
    public void startTellsProfileNotActivated() {
        // Code 151: the fourth reminder of a profile still not activated logs it out.
        TestApp.member("bruno");
        // The count is set directly on the server state, not built up by three real sign-ins.
        server.state().user("bruno").activationReminderCount = 3;
        saveCredentials("bruno", "secret12", true);
        MainActivity main = TestApp.next(TestApp.launch(), MainActivity.class);
        // The start falls back to the welcome buttons instead of the menu.
        TestApp.waitUntil(() -> main.findViewById(R.id.MA_linear_buttons).isShown());
        assertEquals(main.getString(R.string.signInProfileDeletedOrNotActivated), toastText());
        // No screen was started, so the saved sign-in ended on the welcome screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void startWithAutoLoginOffLeadsToTheLogin() {
        TestApp.member("carla");
        // With auto-login off, the saved nickname only fills the login field and no sign-in is
        // sent.
        saveCredentials("carla", "secret12", false);
        VipEntranceActivity login = TestApp.next(TestApp.next(TestApp.launch(), MainActivity.class), VipEntranceActivity.class);
        assertEquals("carla", text(login, R.id.VE_edit_pseudo));
    }

    // ------------------------------------------------------------------ member login

    @Test
    public void memberLogsIn() {
        TestApp.member("emma");
        VipEntranceActivity login = loginScreen();
        // The fields leave room above the text for their floating labels.
        assertTrue(login.findViewById(R.id.VE_edit_pseudo).getPaddingTop() > 0 && login.findViewById(R.id.VE_edit_password).getPaddingTop() > 0);
        type(login, R.id.VE_edit_pseudo, "emma");
        type(login, R.id.VE_edit_password, "secret12");
        // The button sends the typed nickname and password, and a matching pair leads to the menu.
        click(login, R.id.VE_button_connect);
        TestApp.next(login, MenuActivity.class);
        assertEquals("emma", ChatApplication.getInstance().getManager().getUser().getNickname());
    }

    @Test
    public void passwordIsLowerCasedTheSameInEveryLanguage() {
        TestApp.member("ilse");
        server.state().user("ilse").password = "kilim12";
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            VipEntranceActivity login = loginScreen();
            type(login, R.id.VE_edit_pseudo, "ilse");
            type(login, R.id.VE_edit_password, "KILIM12");
            click(login, R.id.VE_button_connect);
            TestApp.next(login, MenuActivity.class);
        } finally {
            // Restored in finally, so a failing assertion does not leave Turkish as the default
            // for later tests.
            Locale.setDefault(device);
        }
    }

    @Test
    public void loginTellsWrongPasswordAndUnknownAccount() {
        TestApp.member("fanny");
        VipEntranceActivity login = loginScreen();
        type(login, R.id.VE_edit_pseudo, "fanny");
        type(login, R.id.VE_edit_password, "wrong123");
        click(login, R.id.VE_button_connect);
        // The button is enabled again once the reply is back, so the toast read next is the
        // reply's and not an earlier one.
        TestApp.waitUntil(() -> login.findViewById(R.id.VE_button_connect).isEnabled());
        assertEquals(login.getString(R.string.passwordNotMatch), toastText());

        // The wrong password stays in its field, and only the nickname changes, to one that no
        // member has.
        type(login, R.id.VE_edit_pseudo, "nobody");
        click(login, R.id.VE_button_connect);
        TestApp.waitUntil(() -> login.getString(R.string.accountUnknown).equals(toastText()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginChecksFieldsBeforeAsking() {
        VipEntranceActivity login = loginScreen();
        // A nickname this short is refused by the client-side check, and no request goes out.
        type(login, R.id.VE_edit_pseudo, "ab");
        type(login, R.id.VE_edit_password, "secret12");
        click(login, R.id.VE_button_connect);
        // Asserted right after the click with no wait, because this check runs before any request
        // is made.
        assertEquals(login.getString(R.string.loginError), error(login, R.id.VE_input_pseudo));

        type(login, R.id.VE_edit_pseudo, "gina");
        type(login, R.id.VE_edit_password, "abc");
        click(login, R.id.VE_button_connect);
        assertEquals(login.getString(R.string.passwordError), error(login, R.id.VE_input_password));
        // The button stays enabled because nothing was sent that it would have to wait for.
        assertTrue(login.findViewById(R.id.VE_button_connect).isEnabled());
    }

    // ------------------------------------------------------------------ lost identifiers

    @Test
    public void lostIdentifiersAreMailed() {
        TestApp.member("hugo");
        VipEntranceActivity login = loginScreen();
        // Tapping the lost-identifier text shows the email field and the two buttons that ask for
        // a lost nickname or password.
        click(login, R.id.VE_text_lostId);
        type(login, R.id.VE_edit_email, "hugo@example.com");
        // Asks for the lost nickname, so the server records a mail of kind "nickname" whose body
        // is the member's nickname.
        click(login, R.id.VE_button_lostPseudo);
        TestApp.waitUntil(() -> !server.state().sentMails().isEmpty());
        State.SentMail mail = server.state().sentMails().get(0);
        assertEquals("nickname", mail.kind());
        assertEquals("hugo", mail.body());
        TestApp.waitUntil(() -> login.getString(R.string.vipEntranceLostIdSent).equals(toastText()));
    }

    @Test
    public void lostIdentifiersTellUnknownEmail() {
        VipEntranceActivity login = loginScreen();
        click(login, R.id.VE_text_lostId);
        type(login, R.id.VE_edit_email, "ghost@example.com");
        // Asks for the lost password with an email that no member has.
        click(login, R.id.VE_button_lostPassword);
        TestApp.waitUntil(() -> login.getString(R.string.vipEntranceLostIdEmailUnknown).equals(toastText()));
        assertEquals(login.getString(R.string.vipEntranceLostIdEmailUnknown), error(login, R.id.VE_input_email));
        // No mail is recorded for an unknown address.
        assertTrue(server.state().sentMails().isEmpty());
    }

    // ------------------------------------------------------------------ create an account

    @Test
    public void accountIsCreated() {
        // createScreen returns only after the department spinner has been filled.
        CreateAccountActivity create = createScreen();
        fillAccount(create, "iris", "iris@example.com", "secret12", "secret12");
        click(create, R.id.CA_button_create);
        TestApp.next(create, MenuActivity.class);
        State.Member iris = server.state().user("iris");
        // fillAccount chooses neither country nor department, so these are the values the form
        // sends by default.
        assertEquals("FRA", iris.country);
        assertEquals("75", iris.department);
        assertEquals("iris", ChatApplication.getInstance().getManager().getUser().getNickname());
    }

    @Test
    public void accountCreationTellsRefusals() {
        // A member named "jade" already exists, so the server refuses a new account with that
        // nickname.
        TestApp.member("jade");
        CreateAccountActivity create = createScreen();
        fillAccount(create, "jade", "jade2@example.com", "secret12", "secret12");
        click(create, R.id.CA_button_create);
        TestApp.waitUntil(() -> create.getString(R.string.loginAlreadyUsed).equals(text(create, R.id.CA_text_error)));

        // A fresh nickname, paired with an address the server refuses as invalid.
        type(create, R.id.CA_edit_pseudo, "jade2");
        type(create, R.id.CA_edit_email, "jade2@yopmail.com");
        click(create, R.id.CA_button_create);
        TestApp.waitUntil(() -> create.getString(R.string.emailInvalid).equals(text(create, R.id.CA_text_error)));

        type(create, R.id.CA_edit_email, "jade2@example.com");
        // Two different passwords are caught on the client, and the error is shown on the second
        // field.
        type(create, R.id.CA_edit_pwd_2, "secret13");
        click(create, R.id.CA_button_create);
        assertEquals(create.getString(R.string.passwordNotEqual), error(create, R.id.CA_input_pwd_2));
        // Two matching passwords that are too short are caught on the first field instead.
        type(create, R.id.CA_edit_pwd, "abc");
        type(create, R.id.CA_edit_pwd_2, "abc");
        click(create, R.id.CA_button_create);
        assertEquals(create.getString(R.string.passwordError), error(create, R.id.CA_input_pwd));
        type(create, R.id.CA_edit_pwd, "secret12");

        // Under age: a birth date of ten years ago.
        type(create, R.id.CA_edit_pwd_2, "secret12");
        // Tapping the birth-date field opens a DatePickerDialog, which is the latest dialog.
        click(create, R.id.CA_edit_birthDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tenYearsAgo = Calendar.getInstance();
        tenYearsAgo.add(Calendar.YEAR, -10);
        picker.updateDate(tenYearsAgo.get(Calendar.YEAR), tenYearsAgo.get(Calendar.MONTH), tenYearsAgo.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field shows the chosen date ending with its year, so waiting for that year as the
        // last word proves the pick was applied.
        TestApp.waitUntil(() -> text(create, R.id.CA_edit_birthDate).endsWith(" " + tenYearsAgo.get(Calendar.YEAR)));
        click(create, R.id.CA_button_create);
        TestApp.waitUntil(() -> create.getString(R.string.minorsNotAllowed).equals(text(create, R.id.CA_text_error)));
        // None of the refused attempts created the account.
        assertNull(server.state().user("jade2"));
    }

    // ------------------------------------------------------------------ free access

    @Test
    public void guestEntersTheMenuAndMeetsMemberOnlyFeatures() {
        MainActivity main = welcome();
        click(main, R.id.MA_button_freeAccess);
        FreeAccessActivity free = TestApp.next(main, FreeAccessActivity.class);
        // The department spinner is filled later by a reply, and the form is not ready before
        // that.
        TestApp.waitUntil(() -> ((Spinner) free.findViewById(R.id.FA_spinner_department)).getCount() > 0);
        tick(free, R.id.FA_checkBox_genderWoman);
        tick(free, R.id.FA_checkbox_cgu);
        tick(free, R.id.FA_checkbox_privacyPolicy);
        click(free, R.id.FA_button_access);
        MenuActivity menu = TestApp.next(free, MenuActivity.class);
        Manager manager = ChatApplication.getInstance().getManager();
        assertFalse(manager.isVIPUser());
        // The guest nickname begins with the woman label with all whitespace removed, which shows
        // the gender choice shaped the name.
        assertTrue(manager.getUser().getNickname().startsWith(free.getString(R.string.freeAccessLoginForWoman).replaceAll("\\s+", "")));

        ListView drawer = menu.findViewById(R.id.listViewLeftDrawer);
        // Drawer row 4 is a feature for members only, so a guest gets the free-access dialog
        // instead of that screen.
        drawer.performItemClick(null, 4, 4);
        // The dialog text is passed as the assertion message, so a failure shows what the dialog
        // said.
        assertTrue(dialogText(), dialogText().contains(menu.getString(R.string.freeAccessFeatureText)));
    }

    @Test
    public void startReconnectsTheSavedGuest() {
        // The guest's access as FreeAccessActivity saves it
        prefs().setFreeAccessPrefs("Woman7", 1, new GregorianCalendar(1995, 0, 2).getTime(), "FRA", "75");
        // With a saved guest access, the launch goes through MainActivity to the menu without
        // showing the guest form.
        TestApp.next(TestApp.next(TestApp.launch(), MainActivity.class), MenuActivity.class);
        Manager manager = ChatApplication.getInstance().getManager();
        assertFalse(manager.isVIPUser());
        assertTrue(manager.getUser().getNickname().startsWith("Woman"));
    }

    // ------------------------------------------------------------------ social account

    @Test
    public void socialAccountIsCreatedFromItsBundle() {
        Bundle data = new Bundle();
        // Keys and values as the social sign-in hands them to the screen under "BUNDLE_DATA".
        data.putString("FACEBOOK_INFOS", "false");
        data.putString("FACEBOOK_INFOS_EMAIL", "kim@example.com");
        data.putString("FACEBOOK_INFOS_FIRSTNAME", "kim");
        data.putString("FACEBOOK_INFOS_GENDER", "female");
        CreateSocialAccountActivity social = TestApp.start(new Intent(ChatApplication.getContext(), CreateSocialAccountActivity.class)
                .putExtra("BUNDLE_DATA", data));
        // The first name fills the nickname field, the email is copied as given, and the "female"
        // gender ticks the woman box.
        assertEquals("kim", text(social, R.id.pseudoCreateAccountEditText));
        assertEquals("kim@example.com", text(social, R.id.emailCreateAccountEditText));
        assertTrue(((CheckBox) social.findViewById(R.id.genderWomanCreateAccountCheckBox)).isChecked());
        // The spinner is filled later by a reply, and account creation waits for it.
        TestApp.waitUntil(() -> ((Spinner) social.findViewById(R.id.departmentCreateAccountSpinner)).getCount() > 0);
        for (int id : new int[]{R.id.genderManSearchCreateSocialAccountCheckBox, R.id.datingTypeChatSearchCreateSocialAccountCheckBox,
                R.id.cguCreateAccountCheckBox, R.id.privacyPolicyCreateAccountCheckBox}) {
            tick(social, id);
        }
        click(social, R.id.createAccountButton);
        TestApp.next(social, MenuActivity.class);
        // Choosing the woman box is stored on the server as sex 1.
        assertEquals(1, server.state().user("kim").sex);
        assertTrue(ChatApplication.getInstance().getManager().isUserFromSns());
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity welcome() {
        // The entry buttons become visible only once the start-up checks have finished.
        MainActivity main = TestApp.next(TestApp.launch(), MainActivity.class);
        TestApp.waitUntil(() -> main.findViewById(R.id.MA_linear_buttons).isShown());
        return main;
    }

    private VipEntranceActivity loginScreen() {
        MainActivity main = welcome();
        // The login button opens VipEntranceActivity from the welcome screen.
        click(main, R.id.MA_button_login);
        return TestApp.next(main, VipEntranceActivity.class);
    }

    private CreateAccountActivity createScreen() {
        MainActivity main = welcome();
        click(main, R.id.MA_button_createAccount);
        // The create-account button opens CreateAccountActivity from the welcome screen.
        CreateAccountActivity create = TestApp.next(main, CreateAccountActivity.class);
        TestApp.waitUntil(() -> ((Spinner) create.findViewById(R.id.CA_spinner_dpt)).getCount() > 0);
        return create;
    }

    private static void fillAccount(Activity create, String pseudo, String email, String password, String again) {
        // Sets only gender, email, nickname, both passwords, the search boxes and the two
        // consents, leaving birth date, country and department at the form's defaults.
        tick(create, R.id.CA_checkbox_woman);
        type(create, R.id.CA_edit_email, email);
        type(create, R.id.CA_edit_pseudo, pseudo);
        type(create, R.id.CA_edit_pwd, password);
        type(create, R.id.CA_edit_pwd_2, again);
        for (int id : new int[]{R.id.CA_checkbox_mansearch, R.id.CA_checkbox_chat_datingsearch, R.id.CA_checkbox_cgu,
                R.id.CA_checkbox_privacypolicy}) {
            tick(create, id);
        }
    }

    private static AppPreferences prefs() {
        // Each call builds a new AppPreferences on the application context, and every call reads
        // and writes the same stored preferences.
        return new AppPreferences(ChatApplication.getContext());
    }

    /**
     * Writes the keys that the start screen reads to decide whether to sign in by itself.
     */
    private static void saveCredentials(String pseudo, String password, boolean autoLogin) {
        prefs().setStringPrefs("PREFERENCES_LOGIN", pseudo);
        prefs().setStringPrefs("PREFERENCES_PASSWORD", password);
        prefs().setBooleanPrefs("PREFERENCES_AUTO_LOGIN", autoLogin);
    }


    /**
     * Sets the text directly with no key events, replacing whatever the field held.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener handled the click, so a view with
        // no listener fails here.
        assertTrue(activity.findViewById(id).performClick());
    }

    private static void tick(Activity activity, int id) {
        // A click toggles the box, so it must start unticked; ticking a box that is already ticked
        // unticks it and fails the assertion.
        activity.findViewById(id).performClick();
        assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
    }

    private static String text(Activity activity, int id) {
        // Works for EditText as well, since it is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        // Returns null when the layout shows no error, so assertEquals against an error string
        // fails clearly.
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String toastText() {
        // The latest toast of the whole test, so earlier toasts stay visible here until a newer
        // one replaces them.
        Toast toast = ShadowToast.getLatestToast();
        // The app's toasts use a custom view, and the message is read from its toast_text view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" rather than null when no dialog is up or the last one was dismissed, so callers
        // can call contains() directly.
        return dialog == null || !dialog.isShowing() ? "" : TestApp.screenText(dialog.getWindow().getDecorView());
    }
}
