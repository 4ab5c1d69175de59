/*
 * Shows a bottom sheet where the current user edits one profile section, chosen by a category type
 * id passed in through the fragment arguments. Once the view exists, a single background thread
 * builds the list of category tags for that section and hands it back to the UI thread. The tags
 * come from helper builders for ids 97, 98 and 99, and from the manager for other ids. Each tag
 * becomes one pager page, the tab row shows as dots when there is more than one page, and some
 * categories seed a tag edit cache. Dismissing the sheet broadcasts the category id; the pager
 * adapter calls back into openBirthdatePicker.
 */
package com.m123.chat.android.library.fragment.dialog.myprofile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.EditProfilePagerAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.MyProfileEditPage;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.tag.CategoryTag;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.business.TagEditCache;
import com.m123.chat.android.library.utils.TagUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EditProfileBottomSheetDialogFragment extends BottomSheetDialogFragment {
  /**
   * Bundle key that newInstance writes the category id under and onCreate reads it back from.
   */
  private static final String ARG_CATEGORY_TYPE_ID = "arg_category_type_id";
  /**
   * Stays 0 when the fragment has no arguments, which sends the loader to its default branch.
   */
  private int categoryTypeId;
  private User selectedUser;
  /**
   * Assigned only on the UI thread after a load finishes; null before that and again after
   * onDestroy.
   */
  private ArrayList<CategoryTag> ctags;
  /**
   * Filled only by the age-and-location branch and passed to the pager adapter, so other
   * categories pass null on a fresh fragment.
   */
  private ArrayList<Department> departments;
  private TextView textTitle;
  private ProgressBar progressBar;
  private ViewPager2 viewPager;
  private TabLayout tabLayout;
  private Manager manager;
  /**
   * A single worker thread, so loads run one after another off the UI thread.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Runs on the UI thread once ctags is set. With no pages it only sets the title and leaves the
   * pager without an adapter. The adapter is built only when the host is a MenuActivity, because
   * the adapter takes that type.
   */
  private void displayCategoriesAndTags() {
    textTitle.setText(getString(TagUtils.getResSectionTitle(categoryTypeId)));
    ViewUtils.updateTypeFace(textTitle);
    final List<MyProfileEditPage> pages = this.loadPagesForCategory();
    if (!pages.isEmpty()) {
      if (TagUtils.isCacheUsed(categoryTypeId)) {
        // Seeds the cache with every tag from all non-null categories, flattened into one list; a
        // category whose tag list is null adds nothing.
        final ArrayList tags = ctags.stream()
                .filter(Objects::nonNull) // Filtre null
                .flatMap(tag -> tag.getTags() != null ? tag.getTags().stream() : Stream.empty())
                .collect(Collectors.toCollection(ArrayList::new));
        TagEditCache.init(categoryTypeId, tags);
      }
      FragmentActivity activity = getActivity();
      if (activity instanceof MenuActivity) {
        EditProfilePagerAdapter pagerAdapter =
                new EditProfilePagerAdapter(categoryTypeId, pages, ((MenuActivity) activity), this);
        pagerAdapter.setDepartments(departments);

        viewPager.setAdapter(pagerAdapter);

        boolean isSinglePage = (pages.size() == 1);
        tabLayout.setVisibility(isSinglePage ? View.GONE : View.VISIBLE);

        // On connecte le TabLayout au ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
          // Pas de texte pour les onglets, juste les points
        }).attach();

        // Runs after the mediator is attached, since the mediator creates one tab per page and the
        // dot setup walks those tabs.
        if (!isSinglePage) {
          setupTabLayoutDots();
        }
      }
    }
  }

  /**
   * Shows the progress bar, then builds the tags on the executor. isAdded is checked on the worker
   * and again on the UI thread, because the fragment can be detached while the work runs, and the
   * views are gone by then.
   */
  private void loadCategoriesAndTagsWithSelectedValueFromDb(final int categoryTypeId) {
    if (isAdded()) {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(() -> ViewUtils.activeProgressBar(progressBar, true));
        executor.execute(() -> {
          final Activity innerActivity = getActivity();
          ArrayList<CategoryTag> tempCtags = null;
          if (innerActivity != null && isAdded()) {
            switch (categoryTypeId) {
              case 97: { // Age + localisation
                // The age tag is always added. The location tag is added only when the user's
                // country has at least one department, so an empty country code or an empty
                // department list leaves a single age page.
                tempCtags = new ArrayList<>();
                tempCtags.add(UserUtils.getCategoryTagAge(selectedUser, innerActivity));
                String countryCode = selectedUser.getCountry();
                if (!TextUtils.isEmpty(countryCode)) {
                  departments = manager.getDepartmentsByCountryCode(countryCode);
                  if (departments != null && !departments.isEmpty()) {
                    tempCtags.add(UserUtils.getCategoryTagLocation(selectedUser, innerActivity));
                  }
                }
                break;
              }
              case 98: { // Commentaire
                tempCtags = new ArrayList<>(1);
                tempCtags.add(UserUtils.getCategoryTagComment(selectedUser, innerActivity));
                break;
              }
              case 99: { // Genre et type de rencontre
                boolean onlyForMan = manager.isAppOnlyForMan();
                // An app only for men skips the dating-gender tag and gets one page; otherwise
                // there are two pages, gender first.
                tempCtags = new ArrayList<>(onlyForMan ? 1 : 2);
                if (!onlyForMan) {
                  tempCtags.add(UserUtils.getCategoryTagDatingGender(selectedUser, innerActivity));
                }
                tempCtags.add(UserUtils.getCategoryTagDatingType(selectedUser, innerActivity));
                break;
              }
              default: {
                // For category 1 the height and weight tags are appended after the manager's
                // categories, starting a new list if the manager returned null.
                tempCtags = manager.getProfileAllCategoriesAndTagsWithSelectedValue(categoryTypeId);
                // Taille + Poids
                if (categoryTypeId == 1) {
                  if (tempCtags == null) {
                    tempCtags = new ArrayList<>(2);
                  }
                  tempCtags.add(UserUtils.getCategoryTagHeight(selectedUser, innerActivity));
                  tempCtags.add(UserUtils.getCategoryTagWeight(selectedUser, innerActivity));
                }
                break;
              }
            }
            // Copies the list so the UI thread gets its own list; null becomes an empty list,
            // which later yields no pages.
            final ArrayList<CategoryTag> finalCtags = (tempCtags != null) ? new ArrayList<>(tempCtags) : new ArrayList<>();
            innerActivity.runOnUiThread(() -> {
              // Skips the update when the fragment was detached meanwhile, since onDestroyView has
              // cleared the views.
              if (!isAdded()) return;
              ctags = finalCtags;
              displayCategoriesAndTags();
              ViewUtils.activeProgressBar(progressBar, false);
            });
          }
        });
      }
    }
  }

  @NonNull
  private List<MyProfileEditPage> loadPagesForCategory() {
    // One page per category tag, in list order; a null or empty list gives no pages.
    if (ctags != null && !ctags.isEmpty()) {
      List<MyProfileEditPage> pages = new ArrayList<>();
      final Iterator<CategoryTag> iterator = ctags.iterator();
      while (iterator.hasNext()) {
        pages.add(new MyProfileEditPage(iterator.next()));
      }
      return pages;
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Stores the id in the arguments so it is restored when the system recreates the fragment.
   */
  public static EditProfileBottomSheetDialogFragment newInstance(int categoryTypeId) {
    EditProfileBottomSheetDialogFragment fragment = new EditProfileBottomSheetDialogFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_CATEGORY_TYPE_ID, categoryTypeId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      categoryTypeId = getArguments().getInt(ARG_CATEGORY_TYPE_ID);
    }
    // The manager and the user are read once here; the loader later passes the user to the tag
    // builders.
    manager = ChatApplication.getInstance().getManager();
    selectedUser = manager.getUser();
    setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
  }

  @Override
  public View onCreateView(
          @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
          @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_edit_profile_bottomsheet, container, false);
  }

  @Override
  public void onDestroy() {
    if (ctags != null) {
      ctags.clear();
      ctags = null;
    }

    // shutdownNow interrupts a load still running and drops any load still queued.
    if (executor != null && !executor.isShutdown()) {
      executor.shutdownNow();
    }

    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // Dropped because the view hierarchy is gone; the loader's UI callback checks isAdded before
    // it uses them.
    textTitle = null;
    viewPager = null;
    tabLayout = null;
    progressBar = null;
    super.onDestroyView();
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
    if (getActivity() != null) {
      // Sent on every dismissal, whether or not anything changed, carrying the category id so the
      // receiver knows which section to save.
      Intent intent = new Intent("com.m123.chat.ACTION_TAG_SAVE_REQUIRED");
      intent.putExtra("extra_category_type_id", categoryTypeId);
      getActivity().sendBroadcast(intent);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    View view = getView();
    if (view != null) {
      View parentView = (View) view.getParent();
      // The bottom-sheet behavior belongs to the container the layout was placed in, not to the
      // inflated view itself.
      BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parentView);
      parentView.setBackgroundColor(0x00000000);

      DisplayMetrics displayMetrics = new DisplayMetrics();
      requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      // Two thirds of the display height, for example a 2000 px display gives 1320 px. The same
      // value sets the view height and the peek height, so the sheet opens fully at that size.
      int height = (int) (displayMetrics.heightPixels * 0.66);

      view.getLayoutParams().height = height;
      view.requestLayout();
      behavior.setPeekHeight(height);
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    textTitle = view.findViewById(R.id.EP_textTitle);
    viewPager = view.findViewById(R.id.EP_viewPager);
    tabLayout = view.findViewById(R.id.EP_tabDots);
    progressBar = view.findViewById(R.id.EP_progressbar);
    // The views are looked up before loading starts, because the loader's UI callback writes into
    // them.
    loadCategoriesAndTagsWithSelectedValueFromDb(categoryTypeId);
  }

  /**
   * Called with the page holder whose edit text shows the date; returns at once when detached.
   */
  public void openBirthdatePicker(Long currentSelection, CalendarConstraints.Builder constraintsBuilder, EditProfilePagerAdapter.PageViewHolder holder) {
    if (!isAdded()) return;

    MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Date de naissance")
            .setCalendarConstraints(constraintsBuilder.build())
            .setSelection(currentSelection)
            .setTheme(R.style.ThemeOverlay_MaterialComponents_MaterialCalendar_Fullscreen)
            .build();

    picker.addOnPositiveButtonClickListener(selection -> {
      // The picker returns midnight UTC in millis. Reading year, month and day in UTC and
      // rebuilding them in a local calendar keeps the same calendar day. In a zone five hours
      // behind UTC, the raw millis would read as the previous evening.
      Calendar calendarUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calendarUtc.setTimeInMillis(selection);
      Calendar calendarSelected = Calendar.getInstance();
      calendarSelected.clear();
      calendarSelected.set(calendarUtc.get(Calendar.YEAR), calendarUtc.get(Calendar.MONTH), calendarUtc.get(Calendar.DAY_OF_MONTH));

      // Whole years, so a birthday not yet reached this year takes one year off.
      int age = UserUtils.calculateAge(calendarSelected.getTime());

      // Valid ages run from 18 to 99 inclusive. Outside that range the field shows an error and
      // nothing is saved.
      if (age < 18 || age > 99) {
        if (getActivity() != null) {
          holder.getEditText().setError(getActivity().getString(R.string.birthdateInvalid));
        }
      } else {
        holder.getEditText().setError(null);
        // The displayed text is formatted from the raw millis, while the save uses the rebuilt
        // local calendar.
        holder.getEditText().setText(Constants.DISPLAY_BIRTHDATE_FORMATER.format(new Date(selection)));

        ((MenuActivity) requireActivity()).updateProfileBirthdate(
                holder.getProgressBar(),
                calendarSelected,
                this
        );
      }
    });

    // Shown through the parent fragment manager under a fixed tag.
    picker.show(getParentFragmentManager(), "birth_picker");
  }

  /**
   * Expects the tabs to exist already, which means after the mediator is attached. It swaps each
   * tab's view for the dot layout and keeps the dots' selected state in step with the selected tab
   * through a listener.
   */
  public void setupTabLayoutDots() {
    // Transformer les onglets en simples points
    for (int i = 0; i < tabLayout.getTabCount(); i++) {
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      if (tab != null) {
        View tabView = LayoutInflater.from(requireContext())
                .inflate(R.layout.view_tab_dot, tabLayout, false);
        tab.setCustomView(tabView);
      }
    }

    // Synchroniser les points avec le slide du ViewPager2
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) tab.getCustomView().setSelected(true);
      }
      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) tab.getCustomView().setSelected(false);
      }
      @Override
      public void onTabReselected(TabLayout.Tab tab) {}
    });

    // S'assurer que le premier point est sélectionné au démarrage
    TabLayout.Tab firstTab = tabLayout.getTabAt(0);
    // A selection made before the listener was added is not reported to it, so the first dot is
    // marked here.
    if (firstTab != null && firstTab.getCustomView() != null) {
      firstTab.getCustomView().setSelected(true);
    }
  }
}
