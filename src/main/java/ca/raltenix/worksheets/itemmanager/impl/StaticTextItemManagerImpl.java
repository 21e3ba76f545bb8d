/*
 * Renders a read-only text item whose style comes from its checklist item's parameters. BOLD and
 * ITALIC add typeface flags and LARGE raises the text size, each only when its int value is above
 * zero. These items take no reading and report themselves as not completeable.
 */
package ca.raltenix.worksheets.itemmanager.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.ChecklistItemParameterSummary;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.itemmanager.ItemManager;
import ca.raltenix.worksheets.support.TextViewSteelfish;

import java.util.List;

public class StaticTextItemManagerImpl extends BaseItemManagerImpl implements ItemManager {

	@Override
	public String getLogName() {
		return "StaticTextItemManagerImpl";
	}
	
	@Override
	public View getListItemView(FormItemSummary item, View view, ViewGroup parent, 
			FormItemDetailListFragment formItemDetailFragment, int position) {
		LayoutInflater inflater = (LayoutInflater) formItemDetailFragment.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View viewToReturn;
		if (view == null) {
			// Rows are recycled, so the size and style below are set again on every bind.
			viewToReturn = inflater.inflate(R.layout.procedure_item_statictext, parent, false);
		} else {
			viewToReturn = view;
		}

		TextViewSteelfish name = (TextViewSteelfish) viewToReturn.findViewById(R.id.name);
		// Reset to 20sp on each bind, so a recycled row drops a size that LARGE set earlier.
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	
		int typeface = Typeface.NORMAL;
		
		List<ChecklistItemParameterSummary> parameters = item.getChecklistItem().getParameters();
		// The flags combine: with BOLD and ITALIC both positive, NORMAL (0) | BOLD (1) | ITALIC
		// (2) gives 3, which is bold italic. Parameter types with no case leave the style
		// unchanged.
		for (ChecklistItemParameterSummary parameterSummary : parameters) {
			switch (parameterSummary.getChecklistItemParameterTypeEnum()) {
				case BOLD :
					if (parameterSummary.getIntValue() > 0) {
						typeface |= Typeface.BOLD;
					}
					break;
				case ITALIC : 
					if (parameterSummary.getIntValue() > 0) {
						typeface |= Typeface.ITALIC;
					}
					break;
				case LARGE :
					if (parameterSummary.getIntValue() > 0) {
						// 30sp replaces the 20sp default.
						name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
					}
					break;
			}
		}

		name.setText(item.getChecklistItem().getName());
		// The style is applied on top of the view's current typeface, replacing any bold or italic
		// left on a recycled view.
		name.setTypeface(Typeface.create(name.getTypeface(), typeface), typeface);
		
		return viewToReturn; 
	}
	
	@Override
	public boolean isCompleteable() {
		// Static text shows no complete indicator when focus leaves it.
		return false;
	}
}
