/*
 * Copies the portal configuration into the local database and runs the periodic auto uploader.
 * syncConfigResults handles the whole configuration in one transaction. Forms come first, and each
 * form then syncs its actions, temperature ranges with their parts, checklist items with their
 * parameters and temperature items, and schedules. Premises, user premises, form premises and
 * schedule premises follow. Each sync step fetches the stored rows, pairs them with the XML by id,
 * alias or id pair, and saves new and changed rows before deleting stale ones. The auto uploader
 * is one runnable kept in a field and posted to a shared Handler.
 */
package ca.raltenix.worksheets.service.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dao.ActionDao;
import ca.raltenix.worksheets.dao.ActionDaoImpl;
import ca.raltenix.worksheets.dao.ActionParameterDao;
import ca.raltenix.worksheets.dao.ActionParameterDaoImpl;
import ca.raltenix.worksheets.dao.ChecklistItemDao;
import ca.raltenix.worksheets.dao.ChecklistItemDaoImpl;
import ca.raltenix.worksheets.dao.ChecklistItemParameterDao;
import ca.raltenix.worksheets.dao.ChecklistItemParameterDaoImpl;
import ca.raltenix.worksheets.dao.FormDao;
import ca.raltenix.worksheets.dao.FormDaoImpl;
import ca.raltenix.worksheets.dao.FormPremiseDao;
import ca.raltenix.worksheets.dao.FormPremiseDaoImpl;
import ca.raltenix.worksheets.dao.PremiseDao;
import ca.raltenix.worksheets.dao.PremiseDaoImpl;
import ca.raltenix.worksheets.dao.ScheduleDao;
import ca.raltenix.worksheets.dao.ScheduleDaoImpl;
import ca.raltenix.worksheets.dao.SchedulePremiseDao;
import ca.raltenix.worksheets.dao.SchedulePremiseDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureItemDao;
import ca.raltenix.worksheets.dao.TemperatureItemDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureRangeDao;
import ca.raltenix.worksheets.dao.TemperatureRangeDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureRangePartDao;
import ca.raltenix.worksheets.dao.TemperatureRangePartDaoImpl;
import ca.raltenix.worksheets.dao.UserPremiseDao;
import ca.raltenix.worksheets.dao.UserPremiseDaoImpl;
import ca.raltenix.worksheets.domain.Action;
import ca.raltenix.worksheets.domain.ActionParameter;
import ca.raltenix.worksheets.domain.ChecklistItem;
import ca.raltenix.worksheets.domain.ChecklistItemParameter;
import ca.raltenix.worksheets.domain.Form;
import ca.raltenix.worksheets.domain.FormPremise;
import ca.raltenix.worksheets.domain.Premise;
import ca.raltenix.worksheets.domain.Schedule;
import ca.raltenix.worksheets.domain.SchedulePremise;
import ca.raltenix.worksheets.domain.TemperatureItem;
import ca.raltenix.worksheets.domain.TemperatureRange;
import ca.raltenix.worksheets.domain.TemperatureRangePart;
import ca.raltenix.worksheets.domain.UserPremise;
import ca.raltenix.worksheets.domain.xml.portal.config.ActionParameterXML;
import ca.raltenix.worksheets.domain.xml.portal.config.ActionXML;
import ca.raltenix.worksheets.domain.xml.portal.config.ChecklistItemParameterXML;
import ca.raltenix.worksheets.domain.xml.portal.config.ChecklistItemXML;
import ca.raltenix.worksheets.domain.xml.portal.config.FSMConfiguration;
import ca.raltenix.worksheets.domain.xml.portal.config.FormPremiseXML;
import ca.raltenix.worksheets.domain.xml.portal.config.FormXML;
import ca.raltenix.worksheets.domain.xml.portal.config.PremiseXML;
import ca.raltenix.worksheets.domain.xml.portal.config.SchedulePremiseXML;
import ca.raltenix.worksheets.domain.xml.portal.config.ScheduleXML;
import ca.raltenix.worksheets.domain.xml.portal.config.TemperatureItemXML;
import ca.raltenix.worksheets.domain.xml.portal.config.TemperatureRangePartXML;
import ca.raltenix.worksheets.domain.xml.portal.config.TemperatureRangeXML;
import ca.raltenix.worksheets.domain.xml.portal.config.UserPremiseXML;
import ca.raltenix.worksheets.dto.UserAuth;
import ca.raltenix.worksheets.dto.UserPremiseSummary;
import ca.raltenix.worksheets.enums.SyncType;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.SynchronizePortalService;
import ca.raltenix.worksheets.task.AutoUploader;
import ca.raltenix.worksheets.task.SyncDataTask;
import ca.raltenix.worksheets.util.TransactionCallback;
import ca.raltenix.worksheets.util.UserAuthUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * As an enum with one constant, this is a single service for the whole process, so its DAO
 * references, Handler and current uploader are shared by every caller.
 */
@SuppressLint("UseSparseArrays")
public enum SynchronizePortalServiceImpl implements SynchronizePortalService {
    INSTANCE;

    private final static String LOG = "SynchronizeService";

    /**
     * Each DAO and service field holds that type's INSTANCE and is never reassigned in this class,
     * so all sync steps work through the same objects.
     */
    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;
    private TemperatureRangeDao temperatureRangeDao = TemperatureRangeDaoImpl.INSTANCE;
    private TemperatureRangePartDao temperatureRangePartDao = TemperatureRangePartDaoImpl.INSTANCE;
    private TemperatureItemDao temperatureItemDao = TemperatureItemDaoImpl.INSTANCE;
    private ChecklistItemDao checklistItemDao = ChecklistItemDaoImpl.INSTANCE;
    private ChecklistItemParameterDao checklistItemParameterDao = ChecklistItemParameterDaoImpl.INSTANCE;
    private ActionDao actionDao = ActionDaoImpl.INSTANCE;
    private ActionParameterDao actionParameterDao = ActionParameterDaoImpl.INSTANCE;
    private FormDao formDao = FormDaoImpl.INSTANCE;
    private PremiseDao premiseDao = PremiseDaoImpl.INSTANCE;
    private FormPremiseDao formPremiseDao = FormPremiseDaoImpl.INSTANCE;
    private UserPremiseDao userPremiseDao = UserPremiseDaoImpl.INSTANCE;
    private ScheduleDao scheduleDao = ScheduleDaoImpl.INSTANCE;
    private SchedulePremiseDao schedulePremiseDao = SchedulePremiseDaoImpl.INSTANCE;
    private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;

    /**
     * Created when the enum is first initialized; the no-argument Handler binds to the Looper of
     * that thread, so uploader posts run on that thread.
     */
    private Handler autoUploadHandler = new Handler();
    /**
     * Holds the uploader that was last posted, or null when none is running; stopAutoUploader
     * resets it to null, and finishAutoUploader does nothing while it is null.
     */
    private AutoUploader autoUploader = null;


    /**
     * Each call builds a new SyncDataTask from this service, the activity and the sync type, then
     * starts it; nothing here tracks or cancels earlier tasks.
     */
    @Override
    public void beginSync(MainActivity activity, SyncType syncType) {
        SyncDataTask task = new SyncDataTask(this, activity, syncType);
        task.execute();
    }

    /**
     * A null configuration is ignored; otherwise the five steps below run inside one
     * databaseService transaction callback, which returns null.
     */
    @Override
    public void syncConfigResults(final FSMConfiguration config) {
        if (config != null) {
            databaseService.doInTransaction(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction() {
                    // Forms go first because each form's actions, ranges, checklist items and
                    // schedules are written under the form ids saved in this step.
                    syncForms(config.getForms());

                    syncPremises(config.getPremises());

                    // User premises are synced before form and schedule premises because those two
                    // steps read the current user's premise summaries to decide which stale links
                    // may be removed.
                    syncUserPremises(config.getUserPremises());

                    syncFormPremises(config.getFormPremises());

                    syncSchedulePremises(config.getSchedulePremises());
                    return null;
                }
            });
        }
    }

    /**
     * Clears the form tree from the leaves up: range parts before ranges, action parameters before
     * actions, temperature items and checklist parameters before checklist items, and forms last.
     * This method does not touch premises, schedules, user premises or any premise link rows.
     */
    @Override
    public void deleteEverything() {
        temperatureRangePartDao.deleteAll();
        temperatureRangeDao.deleteAll();
        actionParameterDao.deleteAll();
        actionDao.deleteAll();
        temperatureItemDao.deleteAll();
        checklistItemParameterDao.deleteAll();
        checklistItemDao.deleteAll();
        formDao.deleteAll();
    }

    /**
     * Reconciles one form's checklist items, matching them by alias rather than id. A null or
     * empty list leaves stored items, parameters and temperature items as they are. Child rows are
     * synced only after all parent saves and deletes, keyed by the XML item id.
     */
    @SuppressLint("UseSparseArrays")
    private void syncChecklistItems(List<ChecklistItemXML> newItems, Long formId) {
        Log.d(LOG, "Syncing checklist items");
        if (newItems != null && !newItems.isEmpty()) {
            List<ChecklistItem> currentItems = checklistItemDao.fetchByForm(formId);
            List<ChecklistItem> toSave = new ArrayList<ChecklistItem>();
            List<ChecklistItem> toDelete = new ArrayList<ChecklistItem>();

            // Both maps get an entry with the same key for every XML item, so iterating one map's
            // keys later reaches each item's parameters and temperature items. A repeated XML id
            // overwrites the earlier entry.
            Map<Long, List<TemperatureItemXML>> temperatureItemsByChecklistId = new HashMap<Long, List<TemperatureItemXML>>();
            Map<Long, List<ChecklistItemParameterXML>> parametersByChecklistId = new HashMap<Long, List<ChecklistItemParameterXML>>();

            for (ChecklistItemXML xmlItem : newItems) {
                boolean exists = false;
                long order;
                for (ChecklistItem dbItem : currentItems) {
                    // StringUtils.equals treats two null aliases as equal and a null alias as
                    // different from any non-null one, so items without an alias pair with each
                    // other.
                    if (!StringUtils.equals(dbItem.getAlias(), xmlItem.getAlias())) {
                        continue;
                    }

                    Log.d(LOG, "Updating " + xmlItem.getAlias() + " checklist items.");
                    // The stored row keeps its own id and form; synchronize copies the XML values
                    // onto it before it is queued for saving.
                    dbItem.synchronize(xmlItem);
                    toSave.add(dbItem);
                    exists = true;
                    break;
                }
                if (!exists) {
                    Log.d(LOG, "Adding " + xmlItem.getAlias() + " checklist items.");
                    // A missing order defaults to zero: an order of null gives 0L, and an order of
                    // 7 gives 7L.
                    order = xmlItem.getOrder() == null ? 0L : xmlItem.getOrder().longValue();
                    // New rows take the XML id, which is also the key under which their parameters
                    // and temperature items are synced below.
                    toSave.add(new ChecklistItem(xmlItem.getId(), formId, xmlItem.getName(), xmlItem.getAlias(), xmlItem.getChecklistItemType(), order));
                }

                temperatureItemsByChecklistId.put(xmlItem.getId(), xmlItem.getTemperatureItems());
                parametersByChecklistId.put(xmlItem.getId(), xmlItem.getChecklistItemParameters());
            }

            // The second pass finds stored items whose alias no XML item carries; these are
            // deleted after all saves.
            for (ChecklistItem dbItem : currentItems) {
                boolean exists = false;
                for (ChecklistItemXML xmlItem : newItems) {
                    if (StringUtils.equals(dbItem.getAlias(), xmlItem.getAlias())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toDelete.add(dbItem);
                }
            }

            Log.d(LOG, "Saving " + toSave.size() + " checklist items.");
            for (ChecklistItem saveItem : toSave) {
                checklistItemDao.save(saveItem);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " checklist items.");
            // Deleted items are removed by their stored id; their parameters and temperature items
            // are not visited below, because the maps hold only XML items.
            for (ChecklistItem deleteItem : toDelete) {
                checklistItemDao.delete(deleteItem.getId());
            }
            // Runs once per XML checklist item with that item's lists. When its temperature list
            // is null or empty, syncTemperatureItems removes the item's temperature items, while
            // syncChecklistParameters leaves parameters unchanged in the same case.
            for (Long checklistItemId : temperatureItemsByChecklistId.keySet()) {
                syncChecklistParameters(parametersByChecklistId.get(checklistItemId), checklistItemId);
                syncTemperatureItems(temperatureItemsByChecklistId.get(checklistItemId), checklistItemId);
            }
        }
    }

    /**
     * Reconciles one checklist item's parameters by id. Matched rows are updated, unknown ids are
     * inserted under the given checklist item id, and stored rows whose id the XML lacks are
     * deleted after saving. A null or empty list changes nothing.
     */
    private void syncChecklistParameters(List<ChecklistItemParameterXML> newItems, Long checklistItemId) {
        Log.d(LOG, "Syncing checklist parameter items");
        if (newItems != null && !newItems.isEmpty()) {
            List<ChecklistItemParameter> currentItems = checklistItemParameterDao.fetchByChecklistItem(checklistItemId);
            List<ChecklistItemParameter> toSave = new ArrayList<ChecklistItemParameter>();
            List<ChecklistItemParameter> toDelete = new ArrayList<ChecklistItemParameter>();

            for (ChecklistItemParameterXML xmlItem : newItems) {
                boolean exists = false;
                for (ChecklistItemParameter dbItem : currentItems) {
                    // The stored id is the receiver of equals, so every stored parameter must have
                    // a non-null id; an XML id of null never matches.
                    if (!dbItem.getId().equals(xmlItem.getId())) {
                        continue;
                    }

                    Log.d(LOG, "Updatingid [" + xmlItem.getId() + "] parameter item.");
                    dbItem.synchronize(xmlItem);
                    toSave.add(dbItem);
                    exists = true;
                    break;
                }
                if (!exists) {
                    Log.d(LOG, "Inserting id [" + xmlItem.getId() + "] parameter item.");
                    toSave.add(new ChecklistItemParameter(xmlItem.getId(), checklistItemId, xmlItem.getIntValue(),
                            xmlItem.getStringValue(), xmlItem.getChecklistItemParameterType()));
                }
            }

            for (ChecklistItemParameter dbItem : currentItems) {
                boolean exists = false;
                for (ChecklistItemParameterXML xmlItem : newItems) {
                    if (dbItem.getId().equals(xmlItem.getId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toDelete.add(dbItem);
                }
            }

            Log.d(LOG, "Saving " + toSave.size() + " parameter items.");
            for (ChecklistItemParameter saveItem : toSave) {
                checklistItemParameterDao.save(saveItem);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " parameter items.");
            for (ChecklistItemParameter deleteItem : toDelete) {
                checklistItemParameterDao.delete(deleteItem.getId());
            }
        }
    }
    /**
     * Reconciles one form's schedules by id with the same update, insert and delete passes; the
     * links between schedules and premises are handled separately by syncSchedulePremises.
     */
    @SuppressLint("UseSparseArrays")
    private void syncSchedules(List<ScheduleXML> newItems, Long formId) {
        Log.d(LOG, "Syncing schedule items");
        if (newItems != null && !newItems.isEmpty()) {
            List<Schedule> currentItems = scheduleDao.fetchByForm(formId);
            List<Schedule> toSave = new ArrayList<Schedule>();
            List<Schedule> toDelete = new ArrayList<Schedule>();

            for (ScheduleXML xmlItem : newItems) {
                boolean exists = false;
                for (Schedule dbItem : currentItems) {
                    if (!dbItem.getId().equals(xmlItem.getId())) {
                        continue;
                    }

                    Log.d(LOG, "Updating " + xmlItem.getId() + " schedule.");
                    dbItem.synchronize(xmlItem);
                    toSave.add(dbItem);
                    exists = true;
                    break;
                }
                if (!exists) {
                    Log.d(LOG, "Adding " + xmlItem.getId() + " schedule. With Timezone " + xmlItem.getTimeZone());
                    // Inserting needs a days value in the XML, because getDays().intValue()
                    // unboxes it; matched schedules take their values through synchronize instead.
                    toSave.add(new Schedule(xmlItem.getId(), formId, xmlItem.getStartTime(), xmlItem.getEndTime(),
                                            xmlItem.getTimeZone(), xmlItem.getDays().intValue(),
                                            xmlItem.getWarningMinutes(), xmlItem.isUsePremiseTimeZone()));
                }
            }

            for (Schedule dbItem : currentItems) {
                boolean exists = false;
                for (ScheduleXML xmlItem : newItems) {
                    if (dbItem.getId().equals(xmlItem.getId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toDelete.add(dbItem);
                }
            }

            Log.d(LOG, "Saving " + toSave.size() + " schedules.");
            for (Schedule saveItem : toSave) {
                scheduleDao.save(saveItem);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " schedules.");
            for (Schedule deleteItem : toDelete) {
                scheduleDao.delete(deleteItem.getId());
            }
        }
    }

    /**
     * Reconciles one form's actions by id. After all action saves and deletes have run, it syncs
     * each XML action's parameters under that action's id.
     */
    @SuppressLint("UseSparseArrays")
    private void syncActions(List<ActionXML> newItems, Long formId) {
        Log.d(LOG, "Syncing checklist items");
        if (newItems != null && !newItems.isEmpty()) {
            List<Action> currentItems = actionDao.fetchByForm(formId);
            List<Action> toSave = new ArrayList<Action>();
            List<Action> toDelete = new ArrayList<Action>();

            Map<Long, List<ActionParameterXML>> parametersByActionId = new HashMap<Long, List<ActionParameterXML>>();
            for (ActionXML xmlItem : newItems) {
                boolean exists = false;
                for (Action dbItem : currentItems) {
                    if (!dbItem.getId().equals(xmlItem.getId())) {
                        continue;
                    }

                    Log.d(LOG, "Updating " + xmlItem.getId() + " action.");
                    dbItem.synchronize(xmlItem);
                    toSave.add(dbItem);
                    exists = true;
                    break;
                }
                if (!exists) {
                    Log.d(LOG, "Adding " + xmlItem.getName() + " action.");
                    toSave.add(new Action(xmlItem.getId(), formId, xmlItem.getName(), xmlItem.getType()));
                }

                // Recorded for every XML action, matched or new, so every action present in the
                // XML reaches syncActionParameters.
                parametersByActionId.put(xmlItem.getId(), xmlItem.getActionParameters());
            }

            for (Action dbItem : currentItems) {
                boolean exists = false;
                for (ActionXML xmlItem : newItems) {
                    if (dbItem.getId().equals(xmlItem.getId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toDelete.add(dbItem);
                }
            }

            Log.d(LOG, "Saving " + toSave.size() + " actions.");
            for (Action saveItem : toSave) {
                actionDao.save(saveItem);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " actions.");
            for (Action deleteItem : toDelete) {
                actionDao.delete(deleteItem.getId());
            }

            for (Long actionId : parametersByActionId.keySet()) {
                syncActionParameters(parametersByActionId.get(actionId), actionId);
            }
        }
    }

    /**
     * Rewrites one action's parameters from the XML; a null or empty list leaves the stored
     * parameters unchanged.
     */
    private void syncActionParameters(List<ActionParameterXML> newItems, Long actionId) {
        Log.d(LOG, "Syncing checklist parameter items");
        if (newItems != null && !newItems.isEmpty()) {
            // Existing parameters of the action are cleared before re-inserting
            actionParameterDao.deleteByAction(actionId);

            List<ActionParameter> currentItems = actionParameterDao.fetchByAction(actionId);
            List<ActionParameter> toSave = new ArrayList<ActionParameter>();
            List<ActionParameter> toDelete = new ArrayList<ActionParameter>();
            for (ActionParameterXML xmlItem : newItems) {
                boolean exists = false;
                for (ActionParameter dbItem : currentItems) {
                    if (dbItem.getId().equals(xmlItem.getId())) {
                        Log.d(LOG, "Updating id [" + xmlItem.getId() + "] parameter item.");
                        dbItem.synchronize(xmlItem);
                        toSave.add(dbItem);
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    Log.d(LOG, "Inserting id [" + xmlItem.getId() + "] parameter item.");
                    // New parameters carry the XML id, the owning action id, the key, the value
                    // and the linked action id.
                    toSave.add(new ActionParameter(xmlItem.getId(), actionId, xmlItem.getKey(), xmlItem.getValue(), xmlItem.getLinkActionId()));
                }
            }

            for (ActionParameter dbItem : currentItems) {
                boolean exists = false;
                for (ActionParameterXML xmlItem : newItems) {
                    if (dbItem.getId().equals(xmlItem.getId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toDelete.add(dbItem);
                }
            }

            Log.d(LOG, "Saving " + toSave.size() + " parameter items.");
            for (ActionParameter saveItem : toSave) {
                actionParameterDao.save(saveItem);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " parameter items.");
        }
    }

    /**
     * Keeps the single temperature item that fetchByChecklistItem returns for a checklist item in
     * line with the XML. A null or empty list instead deletes every temperature item of that
     * checklist item.
     */
    private void syncTemperatureItems(List<TemperatureItemXML> newItems, Long checklistItemId) {
        Log.d(LOG, "Syncing temperature items");
        if (newItems != null && !newItems.isEmpty()) {
            TemperatureItem dbItem = temperatureItemDao.fetchByChecklistItem(checklistItemId);
            List<TemperatureItem> toSave = new ArrayList<TemperatureItem>();
            List<TemperatureItem> toDelete = new ArrayList<TemperatureItem>();

            for (TemperatureItemXML xmlItem : newItems) {
                boolean exists = false;
                // When the stored item has this XML id, it is updated and the loop stops.
                // Otherwise the XML item is queued as a new row with its id, the checklist item id
                // and its range id.
                if (dbItem != null && dbItem.getId().equals(xmlItem.getId())) {
                    Log.d(LOG, "Updatingid [" + xmlItem.getId() + "] temperature item.");
                    dbItem.synchronize(xmlItem);
                    toSave.add(dbItem);
                    break;
                }
                if (!exists) {
                    Log.d(LOG, "Inserting id [" + xmlItem.getId() + "] temperature item.");
                    toSave.add(new TemperatureItem(xmlItem.getId(), checklistItemId, xmlItem.getTempRangeId()));
                }
            }
            // The stored item is deleted only when no XML item carries its id. For example, with
            // stored id 4 and XML ids 5 and 6, ids 5 and 6 are queued for insert and id 4 for
            // deletion.
            boolean exists = false;

            for (TemperatureItemXML xmlItem : newItems) {
                if (dbItem != null && dbItem.getId().equals(xmlItem.getId())) {
                    exists = true;
                    break;
                }
            }
            if (dbItem != null && !exists) {
                toDelete.add(dbItem);
            }

            Log.d(LOG, "Saving " + toSave.size() + " temperature items.");
            for (TemperatureItem saveItem : toSave) {
                // save returns an id, which is used here only for the log line.
                Long saved = temperatureItemDao.save(saveItem);
                Log.d(LOG, "!!!!!!Saved temperature with id " + saved);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " temperature items.");
            for (TemperatureItem deleteItem : toDelete) {
                temperatureItemDao.delete(deleteItem.getId());
            }
        }
        else {
            Log.d(LOG, "!!!!!!!!Deleting all temperature items.");
            temperatureItemDao.deleteByChecklistItem(checklistItemId);
        }
    }

    /**
     * Reconciles one form's temperature ranges by id, then rebuilds the parts of every range
     * present in the XML. A null or empty list leaves both ranges and parts as stored.
     */
    @SuppressLint("UseSparseArrays")
    private void syncTemperatureRanges(List<TemperatureRangeXML> newItems, Long formId) {
        Log.i(LOG, "Syncing temperature ranges");
        if (newItems != null && !newItems.isEmpty()) {
            List<TemperatureRange> currentItems = temperatureRangeDao.fetchByForm(formId);
            List<TemperatureRange> toSave = new ArrayList<TemperatureRange>();
            List<TemperatureRange> toDelete = new ArrayList<TemperatureRange>();

            Map<Long, List<TemperatureRangePartXML>> partsByRangeId = new HashMap<Long, List<TemperatureRangePartXML>>();

            for (TemperatureRangeXML xmlItem : newItems) {
                boolean exists = false;
                for (TemperatureRange dbItem : currentItems) {
                    if (dbItem.getId().equals(xmlItem.getId())) {
                        dbItem.synchronize(xmlItem);
                        toSave.add(dbItem);
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toSave.add(new TemperatureRange(xmlItem.getId(), formId, xmlItem.getName()));
                }

                // Every XML range, matched or new, gets an entry, so its parts are rebuilt even
                // when the range itself is unchanged.
                partsByRangeId.put(xmlItem.getId(), xmlItem.getTemperatureRangeParts());
            }

            for (TemperatureRange dbItem : currentItems) {
                boolean exists = false;
                for (TemperatureRangeXML xmlItem : newItems) {
                    if (dbItem.getId().equals(xmlItem.getId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toDelete.add(dbItem);
                }
            }

            Log.i(LOG, "Saving " + toSave.size() + " temperature ranges.");
            for (TemperatureRange saveItem : toSave) {
                temperatureRangeDao.save(saveItem);
            }

            Log.i(LOG, "Deleting " + toDelete.size() + " temperature ranges.");
            for (TemperatureRange deleteItem : toDelete) {
                temperatureRangeDao.delete(deleteItem.getId());
            }

            syncTemperatureRangeParts(partsByRangeId);
        }
    }

    /**
     * Parts have no identity to match on, so each listed range's stored parts are deleted and its
     * XML parts are inserted again. New parts have a null id, the range id, both temperature
     * bounds, the in-range flag and an action id. For example, a range with three stored parts and
     * two XML parts ends with two.
     */
    private void syncTemperatureRangeParts(Map<Long, List<TemperatureRangePartXML>> partsByRangeId) {
        Log.d(LOG, "Syncing temperature range parts");
        List<TemperatureRangePart> toSave = new ArrayList<TemperatureRangePart>();

        for (Long rangeId : partsByRangeId.keySet()) {
            // Deletes happen as the loop reaches each range, while inserts are collected and saved
            // only after every listed range has been cleared.
            temperatureRangePartDao.deleteByTemperatureRange(rangeId);
            // The for-each dereferences the list, so each range in the map needs a part list, even
            // an empty one, or this throws NullPointerException.
            for (TemperatureRangePartXML newItem : partsByRangeId.get(rangeId)) {
                toSave.add(new TemperatureRangePart(null, rangeId, newItem.getStartTemperature(), newItem.getEndTemperature(), newItem.isInRange(), newItem.getActionId()));
            }
        }

        Log.d(LOG, "Saving " + toSave.size() + " temperature range parts.");
        for (TemperatureRangePart saveItem : toSave) {
            temperatureRangePartDao.save(saveItem);
        }
    }

    /**
     * Updates or inserts every form in the XML and records its checklist items, ranges, actions
     * and schedules by form id. Once the forms are saved, each form's children are synced per
     * form. A null or empty list changes nothing.
     */
    @SuppressLint("UseSparseArrays")
    private void syncForms(List<FormXML> newItems) {
        Log.d(LOG, "Syncing forms");
        if (newItems != null && !newItems.isEmpty()) {
            List<Form> currentItems = formDao.fetchAll();
            List<Form> toSave = new ArrayList<Form>();
            List<Form> toDelete = new ArrayList<Form>();
            Map<Long, List<ChecklistItemXML>> itemsByFormId = new HashMap<Long, List<ChecklistItemXML>>();
            Map<Long, List<TemperatureRangeXML>> rangesByFormId = new HashMap<Long, List<TemperatureRangeXML>>();
            Map<Long, List<ActionXML>> actionsByFormId = new HashMap<Long, List<ActionXML>>();
            Map<Long, List<ScheduleXML>> schedulesByFormId = new HashMap<Long, List<ScheduleXML>>();

            for (FormXML xmlItem : newItems) {
                boolean exists = false;
                for (Form dbItem : currentItems) {
                    if (dbItem.getId().equals(xmlItem.getId())) {
                        dbItem.synchronize(xmlItem);
                        toSave.add(dbItem);
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // New forms take the XML id, version number, name and type.
                    toSave.add(new Form(xmlItem.getId(), xmlItem.getVersionNumber(), xmlItem.getName(), xmlItem.getType()));
                }

                itemsByFormId.put(xmlItem.getId(), xmlItem.getChecklistItems());
                rangesByFormId.put(xmlItem.getId(), xmlItem.getTemperatureRanges());
                actionsByFormId.put(xmlItem.getId(), xmlItem.getActions());
                schedulesByFormId.put(xmlItem.getId(), xmlItem.getSchedules());
            }

            Log.d(LOG, "Saving " + toSave.size() + " forms.");
            for (Form saveItem : toSave) {
                formDao.save(saveItem);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " forms.");
            for (Form deleteItem : toDelete) {
                formDao.delete(deleteItem.getId());
            }

            // Actions and ranges come before checklist items, so range parts that name action ids
            // and temperature items that name range ids are written after the rows they point to.
            for (Long formId : itemsByFormId.keySet()) {
                syncActions(actionsByFormId.get(formId), formId);
                syncTemperatureRanges(rangesByFormId.get(formId), formId);

                syncChecklistItems(itemsByFormId.get(formId), formId);

                syncSchedules(schedulesByFormId.get(formId), formId);
            }
        }
    }

    /**
     * Updates stored premises whose id appears in the XML and inserts the others with id, name and
     * time zone. A null or empty list changes nothing.
     */
    @SuppressLint("UseSparseArrays")
    private void syncPremises(List<PremiseXML> newItems) {
        Log.d(LOG, "Syncing premises");
        if (newItems != null && !newItems.isEmpty()) {
            List<Premise> currentItems = premiseDao.fetchAll();
            List<Premise> toSave = new ArrayList<Premise>();
            List<Premise> toDelete = new ArrayList<Premise>();

            for (PremiseXML xmlItem : newItems) {
                boolean exists = false;
                for (Premise dbItem : currentItems) {
                    if (dbItem.getId().equals(xmlItem.getId())) {
                        dbItem.synchronize(xmlItem);
                        toSave.add(dbItem);
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toSave.add(new Premise(xmlItem.getId(), xmlItem.getName(), xmlItem.getTimeZone()));
                }
            }

            Log.d(LOG, "Saving " + toSave.size() + " premises.");
            for (Premise saveItem : toSave) {
                premiseDao.save(saveItem);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " premises.");
            for (Premise deleteItem : toDelete) {
                premiseDao.delete(deleteItem.getId());
            }
        }
    }

    /**
     * A link between a form and a premise is identified by the pair of form id and premise id.
     * Pairs already stored are left alone, and new pairs are inserted. A stored pair missing from
     * the XML is deleted only when its premise is one of the current user's, so links at other
     * premises stay. For example, stored form 3 at premise 10 is missing from the XML and the user
     * has premises 10 and 12, so it is deleted; at premise 20 it would be kept.
     */
    private void syncFormPremises(List<FormPremiseXML> newItems) {
        Log.d(LOG, "Syncing form premises");

        // Read before the empty check, and used only to fetch the current user's premise
        // summaries.
        String username = applicationService.getCurrentUsername();

        if (newItems != null && !newItems.isEmpty()) {
            List<FormPremise> currentItems = formPremiseDao.fetchAll();
            List<FormPremise> toSave = new ArrayList<FormPremise>();
            List<FormPremise> toDelete = new ArrayList<FormPremise>();

            // Read after syncUserPremises in the same transaction, so it reflects the user
            // premises just written.
            List<UserPremiseSummary> userPremises = userPremiseDao.fetchSummariesByUser(username);

            for (FormPremiseXML xmlItem : newItems) {
                boolean exists = false;
                for (FormPremise dbItem : currentItems) {
                    if (dbItem.getFormId().equals(xmlItem.getFormId()) && dbItem.getPremiseId().equals(xmlItem.getPremiseId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toSave.add(new FormPremise(xmlItem.getFormId(), xmlItem.getPremiseId(), null));
                }
            }

            for (FormPremise dbItem : currentItems) {
                boolean exists = false;
                for (FormPremiseXML xmlItem : newItems) {
                    if (dbItem.getFormId().equals(xmlItem.getFormId()) && dbItem.getPremiseId().equals(xmlItem.getPremiseId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    boolean userPremiseExists = false;
                    for (UserPremiseSummary userPremise : userPremises) {
                        if (dbItem.getPremiseId().equals(userPremise.getPremiseId())) {
                            userPremiseExists = true;
                            break;
                        }
                    }
                    if (userPremiseExists) {
                        Log.i(LOG, "Deleting FormPremise, formId  = " + dbItem.getFormId() + ", " +
                                      "premiseId = " + dbItem.getPremiseId());
                        toDelete.add(dbItem);
                    }
                }
            }

            Log.d(LOG, "Saving " + toSave.size() + " form premises.");
            for (FormPremise saveItem : toSave) {
                formPremiseDao.save(saveItem);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " form premises.");
            for (FormPremise deleteItem : toDelete) {
                formPremiseDao.delete(deleteItem.getId());
            }
        }
    }
    /**
     * Schedule premise links are identified by the pair of schedule id and premise id. Pairs
     * already stored are skipped, so a repeated sync inserts nothing twice. As for form premises,
     * a stored link absent from the XML is removed only at one of the current user's premises.
     */
    private void syncSchedulePremises(List<SchedulePremiseXML> newItems) {
        Log.d(LOG, "Syncing schedule premises");

        String username = applicationService.getCurrentUsername();

        if (newItems != null && !newItems.isEmpty()) {
            List<SchedulePremise> currentItems = schedulePremiseDao.fetchAll();
            List<SchedulePremise> toSave = new ArrayList<SchedulePremise>();
            List<SchedulePremise> toDelete = new ArrayList<SchedulePremise>();

            List<UserPremiseSummary> userPremises = userPremiseDao.fetchSummariesByUser(username);

            for (SchedulePremiseXML xmlItem : newItems) {

                boolean exists = false;
                for (SchedulePremise dbItem : currentItems) {
                    if (dbItem.getScheduleId().equals(xmlItem.getScheduleId())
                            && dbItem.getPremiseId().equals(xmlItem.getPremiseId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toSave.add(new SchedulePremise(xmlItem.getScheduleId(), xmlItem.getPremiseId()));
                }
            }

            for (SchedulePremise dbItem : currentItems) {
                boolean exists = false;
                for (SchedulePremiseXML xmlItem : newItems) {
                    if (dbItem.getScheduleId().equals(xmlItem.getScheduleId())
                            && dbItem.getPremiseId().equals(xmlItem.getPremiseId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // The loop breaks at the first matching premise, so a stale link is queued for
                    // deletion at most once.
                    for (UserPremiseSummary userPremise : userPremises) {
                        if (dbItem.getPremiseId().equals(userPremise.getPremiseId())) {
                            toDelete.add(dbItem);
                            break;
                        }
                    }
                }
            }


            Log.d(LOG, "Saving " + toSave.size() + " form premises.");
            for (SchedulePremise saveItem : toSave) {
                schedulePremiseDao.save(saveItem);
            }

            Log.d(LOG, "Deleting " + toDelete.size() + " form premises.");
            for (SchedulePremise deleteItem : toDelete) {
                schedulePremiseDao.delete(deleteItem.getId());
            }
        }
    }

    /**
     * Reconciles the current user's premise assignments as pairs of username and premise id.
     * Stored rows are limited to that user. XML rows that are not already stored are inserted with
     * their own username, and stored rows absent from the XML are deleted.
     */
    private void syncUserPremises(List<UserPremiseXML> newItems) {
        Log.d(LOG, "Syncing user premises");

        String username = applicationService.getCurrentUsername();

        if (newItems != null && !newItems.isEmpty()) {

            List<UserPremiseSummary> currentItems = userPremiseDao.fetchSummariesByUser(username);
            List<UserPremise> toSave = new ArrayList<UserPremise>();
            List<UserPremiseSummary> toDelete = new ArrayList<UserPremiseSummary>();

            for (UserPremiseXML xmlItem : newItems) {
                boolean exists = false;
                for (UserPremiseSummary dbItem : currentItems) {
                    // A stored row counts as present only when both fields match; for example, an
                    // XML row for a user at premise 10 does not match that user's stored row at
                    // premise 11.
                    if (dbItem.getUsername().equals(xmlItem.getUsername()) &&
                        dbItem.getPremiseId().equals(xmlItem.getPremiseId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toSave.add(new UserPremise(xmlItem.getUsername(), xmlItem.getPremiseId()));
                }
            }
            for (UserPremiseSummary dbItem : currentItems) {
                boolean exists = false;
                for (UserPremiseXML xmlItem : newItems) {
                    if (dbItem.getUsername().equals(xmlItem.getUsername()) &&
                        dbItem.getPremiseId().equals((xmlItem.getPremiseId()))) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    toDelete.add(dbItem);
                }
            }

            Log.i(LOG, "Saving " + toSave.size() + " user premises.");
            for (UserPremise saveItem : toSave) {
                userPremiseDao.save(saveItem);
            }

            Log.i(LOG, "Deleting " + toDelete.size() + " user premises.");
            for (UserPremiseSummary deleteItem : toDelete) {
                userPremiseDao.delete(deleteItem.getId());
            }

        } else {
            // With a null or empty list, all of the current user's assignments are removed. That
            // leaves the later form and schedule premise steps with no user premises, so they
            // delete no links.
            userPremiseDao.deleteByUser(username);
        }
    }

    //
    // ======================================================================
    // Auto Uploader
    // ======================================================================
    //

    @Override
    public void startAutoUploader(Activity activity) {
        // Cancel out an old one
        stopAutoUploader();

        Log.i(LOG, "Trying to start auto uploader");

        // Without stored credentials from UserAuthUtils nothing is started, and the earlier stop
        // call has already left no uploader running.
        UserAuth userAuth = UserAuthUtils.getUserAuth(activity);
        if (userAuth != null) {
            // The interval in minutes comes from the kbfsm_upload_time preference, stored as a
            // string and defaulting to 5; a non-numeric value makes parseInt throw
            // NumberFormatException.
            Integer autoUploadMinutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                                                          .getString("kbfsm_upload_time", "5"));
            autoUploader = new AutoUploader(autoUploadHandler, autoUploadMinutes, userAuth);
            // Posted with no delay, so the first run happens as soon as the Handler's looper
            // reaches it.
            autoUploadHandler.post(autoUploader);
        } else {
            Log.w(LOG, "No user, cannot start.");
        }
    }

    @Override
    public void stopAutoUploader() {
        Log.i(LOG, "Stopping auto uploader");

        if (autoUploader != null) {
            autoUploader.cancel();
            autoUploadHandler.removeCallbacksAndMessages(null);
            autoUploader = null;
        }
    }

    /**
     * Removes pending posts, calls finish on the current uploader and posts it once more to run
     * right away. The field stays set, so a later stopAutoUploader still cancels it.
     */
    @Override
    public void finishAutoUploader() {
        if (autoUploader != null) {
            autoUploadHandler.removeCallbacksAndMessages(null);
            autoUploader.finish();
            autoUploadHandler.post(autoUploader);
        }
    }

}
