/*
 * Reads and writes temperature_item rows through the shared DatabaseServiceImpl singleton, turning
 * cursor rows into TemperatureItem or TemperatureItemSummary objects. Both mappers read only the
 * item id, checklist item id and range id columns, so the wider summary query returns extra
 * columns that are not mapped. save looks the item up by id, then inserts or updates, and an
 * update must change exactly one row. Summary queries join temperature_range, so items whose range
 * has no matching row there are left out.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.TemperatureItem;
import ca.raltenix.worksheets.dto.TemperatureItemSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Database DAO implementation for TemperatureItem
 *
  */
public enum TemperatureItemDaoImpl implements TemperatureItemDao {

    INSTANCE;


    /**
     * Maps temperature_item_id, checklist_item_id and temperature_range_id by name; any further
     * selected columns are ignored.
     */
    private static final RowMapper<TemperatureItemSummary> ITEM_SUMMARY_ROW_MAPPER = new RowMapper<TemperatureItemSummary>() {
        @Override
        protected TemperatureItemSummary mapRow(Cursor cursor, int rownum) {
            return new TemperatureItemSummary(
                    SQLUtils.getLong(cursor, "temperature_item_id"),
                    SQLUtils.getLong(cursor, "checklist_item_id"),
                    SQLUtils.getLong(cursor, "temperature_range_id")
            );
        }
    };


    /**
     * Same three columns as the summary mapper, built into the domain type.
     */
    private static final RowMapper<TemperatureItem> ITEM_ROW_MAPPER = new RowMapper<TemperatureItem>() {
        @Override
        protected TemperatureItem mapRow(Cursor cursor, int rownum) {
            return new TemperatureItem(
                    SQLUtils.getLong(cursor, "temperature_item_id"),
                    SQLUtils.getLong(cursor, "checklist_item_id"),
                    SQLUtils.getLong(cursor, "temperature_range_id")
            );
        }
    };

    private DatabaseService databaseService;

    private TemperatureItemDaoImpl() {
        databaseService = DatabaseServiceImpl.INSTANCE;
    }

    @Override
    public Long save(TemperatureItem temperatureItem) {
        // A null item throws NullPointerException before the lookup.
        Validate.notNull(temperatureItem, "'temperatureItem' is required.");

        // A null id makes fetch return null, so save inserts; an id with a stored row goes to
        // update.
        TemperatureItem existing = fetch(temperatureItem.getId());

        return existing == null ? insert(temperatureItem) : update(temperatureItem);
    }

    private long insert(TemperatureItem item) {
        return databaseService.insert("temperature_item", buildValues(item));
    }

    private ContentValues buildValues(TemperatureItem item) {
        ContentValues values = new ContentValues();
        // The id is included, so an insert keeps the caller's id.
        values.put("temperature_item_id", item.getId());
        values.put("checklist_item_id", item.getChecklistItemId());
        values.put("temperature_range_id", item.getTemperatureRangeId());
        return values;
    }

    private long update(TemperatureItem item) {
        int updated = databaseService.update(
                "temperature_item",
                buildValues(item),
                "temperature_item_id = ?",
                new String[]{item.getId().toString()}
        );

        // Any count but one is raised as AssertException.
        if (updated != 1) {
            throw new AssertException("Could not update record id '" + item.getId() + "'.");
        }

        return item.getId();
    }

    @Override
    public List<TemperatureItemSummary> fetchAllSummaries() {

        StringBuilder sql = new StringBuilder();

        // Selects just the three columns the summary mapper reads, ordered by item id so results
        // come back in a stable order.
        sql.append("SELECT ");
        sql.append("ti.temperature_item_id").append(" ");
        sql.append(",ti.checklist_item_id").append(" ");
        sql.append(",ti.temperature_range_id").append(" ");
        sql.append("FROM ");
        sql.append("temperature_item ti").append(" ");
        sql.append("ORDER BY ");
        sql.append("ti").append(".").append("temperature_item_id");

        return ITEM_SUMMARY_ROW_MAPPER.list(
                databaseService.query(
                        sql.toString(),
                        null
                )
        );
    }

    @Override
    public TemperatureItem fetch(Long id) {
        // A null id returns null without a query.
        return id == null ? null : ITEM_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM temperature_item" +
                                " WHERE temperature_item_id = ? ",
                        new String[]{id.toString()}
                )
        );
    }

    @Override
    public List<TemperatureItem> fetchAll() {
        return ITEM_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM temperature_item",
                        null
                )
        );
    }

    @Override
    public TemperatureItem findByAlias(String alias) {
        // uniqueResult expects at most one item per alias; unlike fetch, a null alias is passed
        // straight to the query.
        return ITEM_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM temperature_item" +
                                " WHERE alias = ?",
                        new String[]{alias}
                )
        );
    }

    @Override
    public List<TemperatureItem> findByName(String name) {
        // A name may match several items, so this returns a list.
        return ITEM_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM temperature_item" +
                                " WHERE name = ?",
                        new String[]{name}
                )
        );
    }

    @Override
    public int delete(Long id) {
        // Requires a non-null id and returns the number of deleted rows.
        return databaseService.delete(
                "temperature_item",
                "temperature_item_id = ?",
                new String[]{id.toString()}
        );
    }

    @Override
    public List<TemperatureItemSummary> fetchByRangeId(Long id) {

        StringBuilder sql = new StringBuilder();

        // Builds a query listing the items that use one range, ordered by item id.
        sql.append("SELECT ");
        sql.append("ti.temperature_item_id").append(" ");
        sql.append(",ti.checklist_item_id").append(" ");
        sql.append(",ti.temperature_range_id").append(" ");
        sql.append("FROM ");
        sql.append("temperature_item ti");
        // The inner join drops items whose temperature_range_id has no matching temperature_range
        // row.
        sql.append(" JOIN ").append("temperature_range").append(" td");
        sql.append(" ON ").append("ti.temperature_range_id");
        sql.append(" = td.").append("temperature_range_id").append(" ");
        sql.append("WHERE ");
        sql.append("ti.temperature_range_id").append(" = ? ");
        sql.append("ORDER BY ");
        sql.append("ti").append(".").append("temperature_item_id");

        return ITEM_SUMMARY_ROW_MAPPER.list(
                databaseService.query(
                        sql.toString(),
                        new String[]{id.toString()}

                )
        );
    }

    @Override
    public int deleteByChecklistItem(Long checklistItemId) {
        // Removes every item row for the checklist item; a null id throws at toString().
        return databaseService.delete(
                "temperature_item",
                "checklist_item_id = ?",
                new String[]{checklistItemId.toString()}
        );
    }

    @Override
    public TemperatureItemSummary fetchSummaryByAlias(String alias) {
        StringBuilder sql = new StringBuilder();

        // Selects alias, name, range alias and range name as well, but the summary mapper reads
        // only the three id columns.
        sql.append("SELECT ");
        sql.append("ti.temperature_item_id").append(" ");
        sql.append(",ti.alias").append(" ");
        sql.append(",ti.name").append(" ");
        sql.append(",ti.checklist_item_id").append(" ");
        // The range id is taken from the joined range row, not from the item row.
        sql.append(",td.temperature_range_id").append(" ");
        sql.append(",ti.temperature_range_alias").append(" ");
        sql.append(",td.name").append(" ");
        sql.append("AS range_name ");
        sql.append("FROM ");
        sql.append("temperature_item ti").append(" ");
        // This join matches on alias columns rather than ids, unlike fetchByRangeId.
        sql.append("JOIN ").append("temperature_range td");
        sql.append(" ON ").append("ti.temperature_range_alias");
        sql.append(" = ").append("td.alias").append(" ");
        sql.append("WHERE ");
        sql.append("ti.alias").append(" = ? ");
        sql.append("ORDER BY ");
        sql.append("ti").append(".").append("name");

        // uniqueResult expects the alias to match at most one joined row.
        return ITEM_SUMMARY_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        sql.toString(),
                        new String[]{alias}

                )
        );
    }

    @Override
    public TemperatureItem fetchByChecklistItem(Long checklistItemId) {
        // Expects at most one item per checklist item; a null id throws at toString().
        return ITEM_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM temperature_item" +
                                " WHERE checklist_item_id = ?",
                        new String[]{checklistItemId.toString()}
                )
        );
    }

    @Override
    public int deleteAll() {
        // Passes only the table name, with an empty where clause and no arguments.
        return databaseService.delete(
                "temperature_item",
                "",
                null
        );
    }
}
