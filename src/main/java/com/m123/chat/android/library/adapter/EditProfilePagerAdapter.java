/*
 * Renders one profile-editing page per MyProfileEditPage. getItemViewType picks one of five
 * layouts from the category tag id: a birth date field, a department list, a free-text comment, a
 * height or weight number picker, or, by default, a flexbox of toggle chips. onCreateViewHolder
 * inflates the layout for that type, and PageViewHolder looks up only the views that layout
 * contains. onBindViewHolder then hands the holder to the matching configure method. Chip and
 * picker edits change the TagWithSelectedValue objects in place and are recorded through
 * TagEditCache under categoryTypeId, while comment, department and birth date changes go through
 * MenuActivity or the dialog fragment.
 */
package com.m123.chat.android.library.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.MyProfileEditPage;
import com.m123.chat.android.library.bean.tag.CategoryTag;
import com.m123.chat.android.library.bean.tag.TagWithSelectedValue;
import com.m123.chat.android.library.business.TagEditCache;
import com.m123.chat.android.library.fragment.dialog.myprofile.EditProfileBottomSheetDialogFragment;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditProfilePagerAdapter extends RecyclerView.Adapter<EditProfilePagerAdapter.PageViewHolder> {

    final private EditProfileBottomSheetDialogFragment fragment;
    /**
     * Key passed to every TagEditCache.recordChange call made by the chip and number picker pages.
     */
    final private int categoryTypeId;
    final private List<MyProfileEditPage> pages;
    final private MenuActivity activity;

    // 0 = Flexbox, 1 = Numberpicker, 2 = edittext 3=datepicker 4=list
    private static final int TYPE_VIEW_FLEXBOX = 0;
    /**
     * Values returned by getItemViewType and received again as viewType in onCreateViewHolder and
     * the PageViewHolder constructor.
     */
    private static final int TYPE_VIEW_NUMBER_PICKER = 1;
    private static final int TYPE_VIEW_EDITTEXT = 2;
    private static final int TYPE_VIEW_DATE_PICKER = 3;
    private static final int TYPE_VIEW_LIST = 4;

    /**
     * Source list for department pages, held by reference and null until setDepartments is called.
     * configureList iterates it whenever the page has a stored department id, so it must be set
     * before such a page is bound.
     */
    ArrayList<Department> departments;

    public EditProfilePagerAdapter(int categoryTypeId, List<MyProfileEditPage> pages, MenuActivity activity, EditProfileBottomSheetDialogFragment fragment) {
        this.categoryTypeId = categoryTypeId;
        this.pages = pages;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type constant has its own case, so each value that getItemViewType returns
        // replaces this 0. Flexbox and number picker pages share one layout, and their binders
        // switch between its scroll and picker sections.
        int layoutId = 0;
        switch (viewType) {
            case TYPE_VIEW_FLEXBOX:
            case TYPE_VIEW_NUMBER_PICKER:
                layoutId = R.layout.item_edit_page_profile;
                break;
            case TYPE_VIEW_EDITTEXT:
                layoutId = R.layout.item_edit_page_profile_edittext;
                break;
            case TYPE_VIEW_DATE_PICKER:
                layoutId = R.layout.item_edit_page_profile_datepicker;
                break;
            case TYPE_VIEW_LIST:
                layoutId = R.layout.item_edit_page_profile_list;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        // The view type goes to the holder so it looks up only the ids present in this layout; its
        // other view fields stay null.
        return new PageViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, final int position) {
        // Stored on the holder because the same holder class serves every layout and its fields
        // differ by type.
        holder.viewType = getItemViewType(position);
        CategoryTag ctag = pages.get(position).getCtag();
        if (ctag == null)
            return;
        if (holder.viewType == TYPE_VIEW_EDITTEXT) {
            configureFreeText(holder, ctag);
        } else if (holder.viewType == TYPE_VIEW_NUMBER_PICKER) {
            configureNumberPicker(holder, ctag);
        } else if (holder.viewType == TYPE_VIEW_DATE_PICKER) {
            configureDatePicker(holder, ctag);
        } else if (holder.viewType == TYPE_VIEW_LIST) {
            configureList(holder, ctag);
        } else {
            configureFlexbox(holder, ctag);
            // Only chip pages show the selection counter; configureNumberPicker hides it in the
            // shared layout.
            updateTagsCounter(holder, ctag);
        }
    }

    /**
     * Lists all departments in a nested RecyclerView. The stored department identifier is the
     * label of the first tag, matched against departments to find the current one. Tapping a
     * department other than the current one calls activity.updateProfileDepartment with this
     * page's progress bar; tapping the current one does nothing.
     */
    private void configureList(PageViewHolder holder, CategoryTag ctag) {
        holder.title.setText(ctag.getLabel());
        holder.description.setText((ctag.getPrompt() != null) ? ctag.getPrompt() : "");
        ViewUtils.updateTypeFace(Arrays.asList(holder.title, holder.description));
        String currentDepartmentId = null;
        Department currentDepartment = null;
        if ((ctag.getTags() != null) && !ctag.getTags().isEmpty()) {
            TagWithSelectedValue t = ctag.getTags().get(0);
            currentDepartmentId = t.getLabel();
        }
        if (!TextUtils.isEmpty(currentDepartmentId)) {
            // The loop does not break, so if several departments share the identifier, the last
            // match becomes current.
            for (Department department : departments) {
                if (department.getIdentifier().equals(currentDepartmentId)) {
                    currentDepartment = department;
                }
            }
        }
        // Effectively-final copy that the click lambda below can capture.
        final Department finalCurrentDepartment = currentDepartment;

        DepartmentAdapter departmentAdapter = new DepartmentAdapter(departments, currentDepartment, department -> {
            if ((finalCurrentDepartment != null) && finalCurrentDepartment.equals(department)) {
                return;
            }
            activity.updateProfileDepartment(holder.getProgressBar(), department, fragment);
        });


        RecyclerView recyclerView = holder.itemView.findViewById(R.id.EPL_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        recyclerView.setAdapter(departmentAdapter);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(holder.itemView.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.divider_department));
        // A recycled holder keeps its decorations, so a divider is added only the first time; on
        // later binds the decoration built above is discarded.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        if (currentDepartment != null) {
            // Finds the index of the current department by identifier, for example 12, and
            // smooth-scrolls there. It is posted so the scroll runs after the list has been
            // attached and laid out; if no index is found, position stays -1 and nothing scrolls.
            int position = -1;
            for (int i = 0; i < departments.size(); i++) {
                if (departments.get(i).getIdentifier().equals(currentDepartment.getIdentifier())) {
                    position = i;
                    break;
                }
            }
            if (position >= 0) {
                int finalPosition = position;
                recyclerView.post(() -> recyclerView.smoothScrollToPosition(finalPosition));
            }
        }

    }

    /**
     * Shows the stored birth date in a read-only field; tapping the field asks the fragment to
     * open a picker limited to dates between 99 and 18 years before today.
     */
    private void configureDatePicker(PageViewHolder viewHolder, CategoryTag ctag) {
        viewHolder.title.setText(ctag.getLabel());
        viewHolder.description.setText((ctag.getPrompt() != null) ? ctag.getPrompt() : "");
        ViewUtils.updateTypeFace(Arrays.asList(viewHolder.title, viewHolder.description));

        Calendar calendar = Calendar.getInstance();
        // Both bounds are cloned from the same "now". With today as day D of year Y, the end is
        // day D of Y-18 and the start is day D of Y-99.
        Calendar maxYearToSay18 = (Calendar) calendar.clone();
        maxYearToSay18.add(Calendar.YEAR, -18);
        long maxPossibleBirthdate = maxYearToSay18.getTimeInMillis();

        Calendar minYearToSay99 = (Calendar) calendar.clone();
        minYearToSay99.add(Calendar.YEAR, -99);
        long minPossibleBirthdate = minYearToSay99.getTimeInMillis();

        CalendarConstraints.Builder builder = new CalendarConstraints.Builder()
                .setStart(minPossibleBirthdate);
        builder.setEnd(maxPossibleBirthdate)
                .setValidator(DateValidatorPointBackward.before(maxPossibleBirthdate));
        // The stored birth date is the first tag's label, parsed with the display format. If
        // convertDateToMillis returns null, the field shows the 18-year bound instead.
        String birthdateLabel = ctag.getTags().get(0).getLabel();
        SimpleDateFormat simpleDateFormat = Constants.DISPLAY_BIRTHDATE_FORMATER;
        Long birthDateObject = DateUtils.convertDateToMillis(birthdateLabel, simpleDateFormat);
        long birthDate;
        birthDate = (birthDateObject != null) ? birthDateObject : maxPossibleBirthdate;

        Date date = new Date(birthDate);
        viewHolder.getEditText().setText(DateUtils.convertDateToString(date, simpleDateFormat));
        // The field is not focusable but is clickable, so a tap runs the listener instead of
        // opening the keyboard. The fragment receives the shown millis, the constraints and this
        // holder.
        viewHolder.getEditText().setFocusable(false);
        viewHolder.getEditText().setClickable(true);
        viewHolder.getEditText().setOnClickListener(view -> {
            if (fragment != null) {
                fragment.openBirthdatePicker(birthDate, builder, viewHolder);
            }
        });
    }

    /**
     * Binds the comment page. The saved text is the trimmed label of the first tag, or empty when
     * there is none. On validate, an empty field deletes the comment only if one was saved, a
     * different non-empty text updates it, and unchanged text does nothing: with "hi" saved,
     * typing "  hi  " trims to "hi" and makes no call.
     */
    private void configureFreeText(PageViewHolder holder, CategoryTag ctag) {
        TagWithSelectedValue profileComment = ctag.getTags().isEmpty() ? null : ctag.getTags().get(0);
        String savedText = (profileComment != null && profileComment.getLabel() != null) ? profileComment.getLabel().trim() : "";
        if (!savedText.isEmpty()) {
            holder.editText.setText(savedText);
        } else {
            // The hint appears only when there is no saved comment to prefill.
            holder.textInputLayout.setHint(activity.getString(R.string.settings_profile_comment_tip));
        }
        holder.tips.setText(HtmlCompat.fromHtml(activity.getString(R.string.settings_profile_edit_tip_unauthorized), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Captured at bind time, so until the page is rebound, comparisons on later taps use this
        // value rather than what was last sent.
        final String finalSavedText = savedText;
        holder.buttonValidate.setOnClickListener(v -> {
            Editable text = holder.editText.getText();
            String newText = text != null ? text.toString().trim() : "";
            if (newText.isEmpty()) {
                if (!finalSavedText.isEmpty()) {
                    activity.deleteProfileComment(holder.buttonValidate, holder.progressBar, fragment);
                }
            } else if (!newText.equals(finalSavedText)) {
                activity.updateProfileComment(holder.buttonValidate, holder.progressBar, newText, fragment);
            }
        });
    }

    /**
     * Binds height or weight. Picker index i stands for min + i: height runs 140 to 220 cm (81
     * entries) and weight 40 to 180 kg (141 entries). Any id other than the height id gets the
     * weight range.
     */
    private void configureNumberPicker(PageViewHolder holder, CategoryTag ctag) {
        holder.scroll.setVisibility(View.GONE);
        holder.linear.setVisibility(View.VISIBLE);
        holder.counter.setVisibility(View.GONE);
        holder.title.setText(ctag.getLabel());
        holder.description.setText((ctag.getPrompt() != null) ? ctag.getPrompt() : "");
        ViewUtils.updateTypeFace(Arrays.asList(holder.title, holder.description));

        boolean isHeight = ctag.getId() == Constants.CATEGORY_TAG_ABOUT_ME_HEIGHT;

        int min = isHeight ? 140 : 40;  // cm hauteur | kg poids
        int max = isHeight ? 220 : 180; // cm | kg
        int totalCount = max - min + 1;
        String unit = isHeight ? " cm" : " kg";

        // Création de la liste des valeurs à afficher
        String[] displayedValues = new String[totalCount];
        for (int i = 0; i < totalCount; i++) {
            displayedValues[i] = (min + i) + unit; // Format "140 cm" ou "40 kg"
        }

        holder.picker.setMinValue(0);
        holder.picker.setMaxValue(totalCount - 1); // L'index max est le nombre d'éléments - 1
        holder.picker.setDisplayedValues(displayedValues);

        holder.picker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values are chosen by scrolling instead of typing.
        holder.picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // A missing first tag, an empty label or a non-numeric label leaves 0, which is outside
        // both ranges, so setValue is skipped and the picker keeps the index it already had.
        int currentTagSelected = 0; // Valeur réelle (ex: 170)
        try {
            String label = ctag.getTags().get(0).getLabel();
            if ((label != null) && !label.isEmpty())
                currentTagSelected = Integer.parseInt(label);
        } catch (Exception e) {
        }

        // Converts the real value to an index: a stored "170" for height gives 170 - 140 = 30.
        if ((currentTagSelected >= min) && (currentTagSelected <= max)) {
            holder.picker.setValue(currentTagSelected - min);
        }
        // The value is written back only when scrolling settles to idle: index 30 on the height
        // picker sets the first tag's label to "170", activates it and records it in TagEditCache.
        holder.picker.setOnScrollListener((view, scrollState) -> {
            if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                int index = view.getValue();
                int realValue = min + index; // On récupère la vraie valeur (ex: 170)
                TagWithSelectedValue tag = ctag.getTags().get(0);
                tag.setLabel(String.valueOf(realValue));
                tag.setActivated(true);
                TagEditCache.recordChange(categoryTypeId, tag, true);
            }
        });
    }

    /**
     * Counts activated tags. It is used both for the selection limit and for the counter text.
     */
    private int getSelectedTagsCount(ArrayList<TagWithSelectedValue> tags) {
        int nbSelectedTags = 0;
        for (TagWithSelectedValue tag : tags) {
            if (tag.isActivated())
                nbSelectedTags++;
        }
        return nbSelectedTags;
    }

    /**
     * Rebuilds the chips on every bind, clearing the flexbox first so a recycled holder does not
     * pile up buttons. Each tag gets one inflated MaterialButton whose selected state mirrors
     * isActivated.
     */
    private void configureFlexbox(PageViewHolder holder, CategoryTag ctag) {
        holder.scroll.setVisibility(View.VISIBLE);
        holder.linear.setVisibility(View.GONE);
        holder.counter.setVisibility(View.VISIBLE);
        holder.title.setText(ctag.getLabel());
        holder.description.setText((ctag.getPrompt() != null) ? ctag.getPrompt() : "");
        ViewUtils.updateTypeFace(Arrays.asList(holder.title, holder.description));

        holder.flexbox.removeAllViews();
        final ArrayList<TagWithSelectedValue> tags = ctag.getTags();
        if (tags != null) {
            final int maxSelectableTags = ctag.getMaxSelectableTags();

            for (TagWithSelectedValue tagWithSelectedValue : tags) {
                MaterialButton button = (MaterialButton) LayoutInflater.from(holder.itemView.getContext())
                        .inflate(R.layout.item_chip, holder.flexbox, false);

                button.setText(tagWithSelectedValue.getLabel());
                ViewUtils.updateTypeFace(button);

                button.setSelected(tagWithSelectedValue.isActivated());
                final PageViewHolder finalHolder = holder;
                // An active chip can always be turned off. An inactive chip turns on only when
                // maxSelectableTags is 0 (no limit) or fewer than that many are active. With a
                // limit of 3 and 3 active, tapping an inactive chip shows the limit toast and
                // changes nothing.
                button.setOnClickListener(v -> {
                    boolean oldActivated = tagWithSelectedValue.isActivated();
                    // The count is taken before this tap changes anything, so it reflects the
                    // state the limit is checked against.
                    int selectedTagsCount = getSelectedTagsCount(tags);
                    if (oldActivated && tagWithSelectedValue.isActivated()) {
                        tagWithSelectedValue.setActivated(false);
                        button.setSelected(false);
                        TagEditCache.recordChange(categoryTypeId, tagWithSelectedValue, false);
                        updateTagsCounter(finalHolder, ctag);
                    } else if (!oldActivated && (maxSelectableTags == 0 || selectedTagsCount < maxSelectableTags)) {
                        tagWithSelectedValue.setActivated(true);
                        button.setSelected(true);
                        TagEditCache.recordChange(categoryTypeId, tagWithSelectedValue, true);
                        updateTagsCounter(finalHolder, ctag);
                    } else {
                        // Selection max atteinte
                        String message = ChatApplication.getInstance().getResources().getQuantityString(R.plurals.max_tag_selection, maxSelectableTags, maxSelectableTags);
                        ViewUtils.showNegativeToast(activity, message);
                    }
                });
                holder.flexbox.addView(button);
            }
        }
    }

    /**
     * A limit of 0 hides the counter. Otherwise it shows "selected / max" and switches to the
     * error color once the limit is reached: 2 of 3 uses the primary color, 3 of 3 the error
     * color.
     */
    private void updateTagsCounter(PageViewHolder holder, CategoryTag ctag) {
        final int maxSelectableTags = ctag.getMaxSelectableTags();
        if (maxSelectableTags == 0) {
            holder.counter.setVisibility(View.GONE);
        } else {
            int nbSelectedTags = getSelectedTagsCount(ctag.getTags());
            holder.counter.setText(nbSelectedTags + " / " + maxSelectableTags);
            holder.counter.setVisibility(View.VISIBLE);
            final int primaryTextColor = ContextCompat.getColor(activity, R.color.color_primary_text);
            final int errorTextColor = ContextCompat.getColor(activity, R.color.color_text_error);
            int counterTextColor = nbSelectedTags >= maxSelectableTags ? errorTextColor : primaryTextColor;
            holder.counter.setTextColor(counterTextColor);
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the category tag id to a layout: age gives the date picker, location gives the
        // list, comment gives the edit text, height or weight gives the number picker, and every
        // other id gives chips.
        MyProfileEditPage itemAtPosition = pages.get(position);
        CategoryTag ctag = itemAtPosition.getCtag();
        if (ctag.getId() == Constants.CATEGORY_TAG_AGE_LOCATION_AGE) {
            return TYPE_VIEW_DATE_PICKER;
        } else if (ctag.getId() == Constants.CATEGORY_TAG_AGE_LOCATION_LOCATION) {
            return TYPE_VIEW_LIST;
        } else if (ctag.getId() == Constants.CATEGORY_TAG_COMMENT_COMMENT) {
            return TYPE_VIEW_EDITTEXT;
        } else if (ctag.getId() == Constants.CATEGORY_TAG_ABOUT_ME_HEIGHT ||
                ctag.getId() == Constants.CATEGORY_TAG_ABOUT_ME_WEIGHT) {
            return TYPE_VIEW_NUMBER_PICKER;
        } else {
            return TYPE_VIEW_FLEXBOX;
        }
    }

    /**
     * Stores the list reference without notifying the adapter, so department pages that are
     * already bound keep their previous list until they are rebound.
     */
    public void setDepartments(ArrayList<Department> departments) {
        this.departments = departments;
    }

    /**
     * Holds the views of whichever layout it was created for; fields belonging to other layouts
     * remain null. The comment layout has no title or description, and only the shared chip/picker
     * layout has counter, flexbox, scroll, linear and picker.
     */
    public static class PageViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextInputEditText editText;
        RecyclerView recyclerView;
        ProgressBar progressBar;
        TextInputLayout textInputLayout;
        TextView description;
        Button buttonValidate;
        TextView tips, counter;
        FlexboxLayout flexbox;
        ScrollView scroll;
        NumberPicker picker;
        LinearLayout linear;
        int viewType;

        public PageViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == TYPE_VIEW_DATE_PICKER) {

                title = itemView.findViewById(R.id.EPDP_text_Title);
                description = itemView.findViewById(R.id.EPDP_text_description);
                textInputLayout = itemView.findViewById(R.id.EPDP_layout_birthdate);
                editText = itemView.findViewById(R.id.EPDP_edittext_birthdate);
                progressBar = itemView.findViewById(R.id.EPDP_progressbar);

            } else if (viewType == TYPE_VIEW_LIST) {

                title = itemView.findViewById(R.id.EPL_text_Title);
                description = itemView.findViewById(R.id.EPL_text_description);
                recyclerView = (RecyclerView) itemView.findViewById(R.id.EPL_recyclerView);
                progressBar = itemView.findViewById(R.id.EPL_progressbar);

            } else if (viewType == TYPE_VIEW_EDITTEXT) {
                textInputLayout = itemView.findViewById(R.id.EPT_textInputLayout);
                editText = itemView.findViewById(R.id.EPT_editText);
                buttonValidate = itemView.findViewById(R.id.EPT_button_validate);
                tips = itemView.findViewById(R.id.EPT_text_tip);
                progressBar = itemView.findViewById(R.id.EPT_progressbar);

            } else {
                title = itemView.findViewById(R.id.EPP_text_Title);
                description = itemView.findViewById(R.id.EPP_text_description);
                counter = itemView.findViewById(R.id.EPP_text_counter);
                flexbox = itemView.findViewById(R.id.EPP_flex);
                scroll = itemView.findViewById(R.id.EPP_scroll_flex);
                linear = itemView.findViewById(R.id.EPP_linear_picker);
                picker = itemView.findViewById(R.id.EPP_picker);
            }
        }

        /**
         * Passed out to the fragment through the birth date click handler.
         */
        public TextInputEditText getEditText() {
            return editText;
        }

        /**
         * Handed to MenuActivity by the department callback so it can show progress while the
         * update runs.
         */
        public ProgressBar getProgressBar() {
            return progressBar;
        }
    }
}
