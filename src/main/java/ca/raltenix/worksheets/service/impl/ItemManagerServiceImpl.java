/*
 * Routes each form-item operation to a per-type ItemManager, chosen by the item's
 * FormItemTypeEnum, and hands those managers the activity and detail fragment they work with.
 * initWithActivity must run before any lookup, because it stores the activity and fills the
 * type-to-manager map. registerDetailFragment supplies the fragment that list, reading and detail
 * calls pass on; until it runs, null is passed. Because this is an enum singleton, every caller
 * shares the map and both hooks, and the latest init or registration replaces them.
 */
package ca.raltenix.worksheets.service.impl;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.enums.FormItemTypeEnum;
import ca.raltenix.worksheets.itemmanager.ItemManager;
import ca.raltenix.worksheets.itemmanager.impl.ChecklistItemManagerImpl;
import ca.raltenix.worksheets.itemmanager.impl.ImageItemManagerImpl;
import ca.raltenix.worksheets.itemmanager.impl.StaticTextItemManagerImpl;
import ca.raltenix.worksheets.itemmanager.impl.TemperatureItemManagerImpl;
import ca.raltenix.worksheets.itemmanager.impl.TextBoxItemManagerImpl;
import ca.raltenix.worksheets.itemmanager.impl.ValueListItemManagerImpl;
import ca.raltenix.worksheets.service.ItemManagerService;

import java.util.HashMap;
import java.util.Map;

/**
 * Front-end of all tasks delegated to different {@link ItemManager}s to interact with
 * different types of {@link ca.raltenix.worksheets.domain.FormItem}s.
 * 
 */
public enum ItemManagerServiceImpl implements ItemManagerService {
	
	INSTANCE;
	
	private final static String LOG = "ItemManagerServiceImpl";
	
	
	// DEPENDENCIES
	// ===========
	
	/**
	 * Managers mapped by the FormItemType on which they operate.
	 */
	private Map<FormItemTypeEnum,ItemManager> managers = new HashMap<FormItemTypeEnum,ItemManager>(); 
	
	
	// UI HOOKS
	// ========
	
	private Activity activity;
	private FormItemDetailListFragment fragment;
	
	
	// LIFECYCLE
	// =========
	
	@Override
	public void initWithActivity(Activity activity) {
		this.activity = activity;
		// Each call builds new managers and overwrites the earlier map entries, so a second init
		// replaces the previous instances rather than adding to them.
		managers.put(FormItemTypeEnum.CHECKBOX, new ChecklistItemManagerImpl());
		// One instance is registered under both TEMPERATURE and TEMPERATURE_POWER, so the two
		// types share whatever state that manager keeps.
		TemperatureItemManagerImpl temperatureItemManager = new TemperatureItemManagerImpl();
		managers.put(FormItemTypeEnum.TEMPERATURE, temperatureItemManager);
		managers.put(FormItemTypeEnum.TEMPERATURE_POWER, temperatureItemManager);
		managers.put(FormItemTypeEnum.TEXT_BOX, new TextBoxItemManagerImpl());
		managers.put(FormItemTypeEnum.STATIC_TEXT, new StaticTextItemManagerImpl());
		managers.put(FormItemTypeEnum.VALUE_LIST, new ValueListItemManagerImpl());
		managers.put(FormItemTypeEnum.IMAGE, new ImageItemManagerImpl());
	}
	
	@Override
	public void registerDetailFragment(FormItemDetailListFragment fragment) {
		this.fragment = fragment;
	}
	
	
	// INTERNAL
	// ========
	
	/**
	 * Retrieve the appropriate ItemManager for the given item, or bail if none found.
	 */
	private ItemManager getItemManager(FormItemSummary item) {
		// A type that initWithActivity did not put in the map yields null here; it is then logged,
		// the activity is finished, and null is still returned to the caller.
		ItemManager manager = managers.get(item.getItemType());
		if (manager == null) {
			Log.e(LOG, "Error! No manager defined for type " + item.getItemType());
			activity.finish();
		}
		return manager;
	}
	
	
	// INTERFACE
	// =========

	@Override
	public View getListItemView(FormItemSummary item, View convertView,
			ViewGroup parent, int position) {
		ItemManager manager = getItemManager(item);
		// Passes on the registered detail fragment, which is null until registerDetailFragment has
		// been called.
		return manager.getListItemView(item, convertView, parent, fragment, position);
	}

	@Override
	public int getItemViewTypeId(FormItemSummary item) {
		return getItemManager(item).getItemViewTypeId(item);
	}
	
	@Override
	public void recordReading(RecordedItemValue reading) {
		// A reading is routed by the type of the form item it belongs to, taken from
		// reading.getFormItem().
		getItemManager(reading.getFormItem()).recordReading(reading, fragment);
	}

	@Override
	public View getDetailView(FormItemSummary item) {
		return getItemManager(item).getDetailView(item, activity, fragment);
	}

	@Override
	public boolean requiresKeyboard(FormItemSummary item) {
		return getItemManager(item).requiresKeyboard(item);
	}

	@Override
	public boolean isCompleteable(FormItemSummary item) {
		// The item only selects the manager, and isCompleteable takes no argument, so every item
		// of one type gets the same answer.
		return getItemManager(item).isCompleteable();
	}
}
