/*
 * Shows departments in a RecyclerView as "identifier - label" rows, with a check icon on the one
 * currently selected. The selection lives in selectedDepartment and is matched by identifier, so a
 * different instance with the same identifier still shows as checked. Tapping a row makes it the
 * selection, reports it to the listener and rebinds every row so that only one check stays
 * visible.
 */
package com.m123.chat.android.library.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Department;

import java.util.ArrayList;
import java.util.List;

public class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.DepartmentViewHolder> {

    public interface OnDepartmentSelectedListener {
        void onDepartmentSelected(Department selectedDepartment);
    }

    private List<Department> allDepartments;
    private final OnDepartmentSelectedListener listener;
    private Department selectedDepartment;

    public DepartmentAdapter(List<Department> allDepartments, Department selectedDepartment, OnDepartmentSelectedListener listener) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder need no null
        // checks.
        this.allDepartments = allDepartments != null ? allDepartments : new ArrayList<>();
        this.selectedDepartment = selectedDepartment;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return allDepartments.size();
    }
    @Override
    public void onBindViewHolder(@NonNull DepartmentViewHolder holder, int position) {
        Department currentDepartment = allDepartments.get(position);
        // For example, identifier "A" and label "B" give the text "A - B".
        String formattedId = currentDepartment.getIdentifier() +" - " +currentDepartment.getLabel();
        holder.departmentLabel.setText(formattedId);

        // The selected department's identifier must be non-null, since equals is called on it.
        boolean isSelected = selectedDepartment != null && selectedDepartment.getIdentifier().equals(currentDepartment.getIdentifier());
        holder.checkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        // G?rer les clics sur l'?l?ment
        holder.itemView.setOnClickListener(v -> {
            // The listener is called without a null check, so the adapter must be built with one.
            // notifyDataSetChanged follows because the previously checked row has to be rebound to
            // hide its icon.
            selectedDepartment = currentDepartment;
            listener.onDepartmentSelected(currentDepartment);
            notifyDataSetChanged();
        });
    }

    @NonNull
    @Override
    public DepartmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_department, parent, false);
        return new DepartmentViewHolder(view);
    }

    public static class DepartmentViewHolder extends RecyclerView.ViewHolder {
        TextView departmentLabel;
        ImageView checkIcon;


        public DepartmentViewHolder(@NonNull View itemView) {
            super(itemView);
            departmentLabel = itemView.findViewById(R.id.ID_text);
            checkIcon = itemView.findViewById(R.id.ID_image);
        }
    }
}
