/*
 * Tracks tag choices per category id in static maps shared by the whole process. init copies a
 * category's activated tags into both its initial and selected sets. recordChange edits the
 * selected set, and recomputeDiffs then rebuilds the added and removed sets as the difference
 * between selected and initial. Readers query these sets per category or flattened across all
 * categories, and clearAll wipes every map to start a new session.
 */
package com.m123.chat.android.library.business;

import android.util.Log;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.tag.Tag;
import com.m123.chat.android.library.bean.tag.TagWithSelectedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/* Class to manage Tag edit changes during an edit session (not persisted between sessions). */
public class TagEditCache {

    private static final Map<Integer, Set<Tag>> selectedTags = new ConcurrentHashMap<>();  // selected tags (by tag category)
    private static final Map<Integer, Set<Tag>> addedTags = new ConcurrentHashMap<>();     // added tags (by tag category)
    private static final Map<Integer, Set<Tag>> removedTags = new ConcurrentHashMap<>();   // removed tags (by tag category)
    private static final Map<Integer, Set<Tag>> initialTags = new ConcurrentHashMap<>();   // initial tags (by tag category)

    public static void clearAll() {
        selectedTags.clear();
        addedTags.clear();
        removedTags.clear();
        initialTags.clear();
    }

    /**
     * Returns the stored set itself, or a shared immutable empty set when the category has none.
     * The same holds for getRemovedTags and getSelected, so changing a returned set bypasses
     * recomputeDiffs.
     */
    public static Set<Tag> getAddedTags(int categoryId) {
        return addedTags.getOrDefault(categoryId, Collections.emptySet());
    }

    /**
     * Flattens every category's added tags into one array, so the per-category grouping is lost; a
     * tag stored under two categories appears twice.
     */
    public static Tag[] getAllAddedTagsByCategory() {
        return addedTags.values().stream().flatMap(Collection::stream).toArray(Tag[]::new);
    }

    public static Tag[] getAllRemovedTagsByCategory() {
        return removedTags.values().stream().flatMap(Collection::stream).toArray(Tag[]::new);
    }

    public static Set<Tag> getRemovedTags(int categoryId) {
        return removedTags.getOrDefault(categoryId, Collections.emptySet());
    }

    public static Set<Tag> getSelected(int categoryId) {
        return selectedTags.getOrDefault(categoryId, Collections.emptySet());
    }

    public static ArrayList<String> getSelectedTagLabels(int categoryId) {
        ArrayList<String> labels = new ArrayList<>();
        Set<Tag> selected = selectedTags.getOrDefault(categoryId, Collections.emptySet());
        for (Tag t : selected) {
            labels.add(t.getLabel());
        }
        return labels;
    }

    /**
     * Unlike getSelected, this returns a new list, so callers may change it without touching the
     * cache.
     */
    public static ArrayList<Tag> getSelectedTags(int categoryId) {
        Set<Tag> selected = selectedTags.getOrDefault(categoryId, Collections.emptySet());
        return new ArrayList<>(selected);
    }

    /**
     * This checks set contents, not map keys: a category whose added and removed sets are both
     * empty does not count as pending.
     */
    public static boolean hasPending() {
        // For example, selecting and then deselecting the same tag leaves empty sets stored for
        // that category, so this returns false.
        return addedTags.values().stream().anyMatch(s -> !s.isEmpty())
                || removedTags.values().stream().anyMatch(s -> !s.isEmpty());
    }

    /**
     * Replaces this category's initial and selected sets, but leaves its added and removed sets as
     * they were until the next recordChange. A null list or null entries give empty sets. If setId
     * throws, the tag is still added, keeping whatever id a new Tag starts with.
     */
    public static void init(int categoryId, ArrayList<TagWithSelectedValue> tags) {
        Set<Tag> initialTagList = new HashSet<>();  // initial tags

        HashMap<Integer, String> allLabels = new HashMap<>();

        if (tags != null) {
            for (TagWithSelectedValue tag : tags) {
                if (tag == null) continue;

                if (tag.isActivated()) {
                    Tag tagToAdd = new Tag();
                    try { tagToAdd.setId(tag.getId()); } catch (Exception ignored) {}
                    tagToAdd.setLabel(tag.getLabel());
                    initialTagList.add(tagToAdd);
                }

                if (tag.getLabel() != null) {
                    allLabels.put(tag.getId(), tag.getLabel());
                }

            }
        }

        // Separate copies, so later edits to the selected set never change the initial baseline.
        selectedTags.put(categoryId, new HashSet<>(initialTagList));
        initialTags.put(categoryId, new HashSet<>(initialTagList));

        // Logs the initial tags of every category, not just this one.
        for (Map.Entry<Integer, Set<Tag>> entry : initialTags.entrySet()) {
            for (Tag tag : entry.getValue()) {
                Log.d("TagEditCache", "init().initialTags id: " + tag.getId() + ", Label: " + tag.getLabel());
            }
        }

    }

    /**
     * Set differences rely on Tag equality. Height and weight hold one tag per id, with the value
     * carried in the label. A same-id tag with a new label is therefore also counted as one
     * removal and one addition: an initial height tag labelled A and a selected one labelled B
     * give removed {A} and added {B}.
     */
    private static void recomputeDiffs(int categoryId) {
        final Set<Tag> initialTagList = initialTags.getOrDefault(categoryId, Collections.emptySet());
        final Set<Tag> currentTagList = selectedTags.getOrDefault(categoryId, Collections.emptySet());

        // tags which were added, and tags which were removed
        Set<Tag> added = new HashSet<>(currentTagList);
        added.removeAll(initialTagList);
        Set<Tag> removed = new HashSet<>(initialTagList);
        removed.removeAll(currentTagList);

        Set<Integer> initialKeys = new HashSet<>();
        for (Tag t : initialTagList) {
            initialKeys.add(t.getId());
        }
        Set<Integer> currentKeys = new HashSet<>();
        for (Tag t : currentTagList) {
            currentKeys.add(t.getId());
        }

        // for custom tags, the id is the same but the label is different.
        // in this case, treat as one removed and one added
        for (int id : new HashSet<>(initialKeys)) {
            if (currentKeys.contains(id) &&
                (id == Constants.TAG_ABOUT_ME_HEIGHT
                    || id == Constants.TAG_ABOUT_ME_WEIGHT
                )
            ) {
                Tag oldT = initialTagList.stream().filter(c -> c.getId() == id).findFirst().orElse(null);
                Tag newT = currentTagList.stream().filter(c -> c.getId() == id).findFirst().orElse(null);
                if (oldT != null && newT != null && !Objects.equals(oldT.getLabel(), newT.getLabel())) {
                    removed.add(oldT);
                    added.add(newT);
                }
            }
        }

        addedTags.put(categoryId, added);
        removedTags.put(categoryId, removed);
    }

    /**
     * A null tag is ignored. Deselecting removes every selected tag with that id, whatever its
     * label. Selecting height or weight first drops the existing tag of that id, so only the
     * latest value stays. Diffs are rebuilt after each change made here, so they match the current
     * selection.
     */
    public static void recordChange(int categoryId, Tag t, boolean value) {
        if (t == null) return;

        selectedTags.computeIfAbsent(categoryId, k -> new HashSet<>());
        Set<Tag> tags = selectedTags.get(categoryId);

        if (value) {
            int tagId = t.getId();
            if (tagId == Constants.TAG_ABOUT_ME_HEIGHT
                || tagId == Constants.TAG_ABOUT_ME_WEIGHT
            ) {
                // for custom tags, allow only one tag, and modify the custom tag value
                tags.removeIf(tag -> tag.getId() == tagId);
            }
            tags.add(t);
        }
        else {
            tags.removeIf(tag -> tag.getId() == t.getId());
        }

        recomputeDiffs(categoryId);
    }

}
