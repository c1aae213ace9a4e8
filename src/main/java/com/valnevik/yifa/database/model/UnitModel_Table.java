/*
 * Maps UnitModel objects to the `UnitModel` SQLite table for DBFlow. It declares typed column
 * properties and the SQL for create, insert, update and delete, and binds model fields to
 * statement parameters or ContentValues in the order those SQL strings expect. loadFromCursor does
 * the reverse and fills a model from a query row. LocalId is the auto-increment primary key: the
 * plain insert leaves it out, updateAutoIncrement writes the generated id back, and update, delete
 * and exists all match on it.
 */
package com.valnevik.yifa.database.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class UnitModel_Table extends ModelAdapter<UnitModel> {
    /**
     * Typed column properties used to build query conditions, such as the LocalId equality in
     * getPrimaryConditionClause.
     */
    public static final Property<Integer> LocalId = new Property(UnitModel.class, "LocalId");

    public static final Property<String> Name = new Property(UnitModel.class, "Name");

    public static final Property<Integer> Ordinal = new Property(UnitModel.class, "Ordinal");

    public static final Property<Integer> isSelected = new Property(UnitModel.class, "isSelected");

    /**
     * Listed in the same order as the columns in getCreationQuery and getCompiledStatementQuery.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = {LocalId,Name,Ordinal,isSelected};

    public UnitModel_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<UnitModel> getModelClass() {
        return UnitModel.class;
    }

    @Override
    public final String getTableName() {
        return "`UnitModel`";
    }

    @Override
    public final UnitModel newInstance() {
        return new UnitModel();
    }

    @Override
    public final Property getProperty(String columnName) {
        // The name is backtick-quoted before matching, so "Name" and "`Name`" both resolve to the
        // same property; any name not listed throws.
        switch(QueryBuilder.quoteIfNeeded(columnName)) {
            case "`LocalId`":
                return LocalId;

            case "`Name`":
                return Name;

            case "`Ordinal`":
                return Ordinal;

            case "`isSelected`":
                return isSelected;

            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final void updateAutoIncrement(UnitModel model, Number id) {
        // Receives the row id produced by an insert and stores it in the model, narrowed to int.
        model.LocalId =id.intValue();
    }

    @Override
    public final Number getAutoIncrementingId(UnitModel model) {
        return model.LocalId;
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        return "LocalId";
    }

    @Override
    public final ModelSaver<UnitModel> createSingleModelSaver() {
        // The saver relies on the id accessors above to tell inserted rows from new ones.
        return new AutoIncrementModelSaver<UnitModel>();
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, UnitModel model) {
        // LocalId is left out so SQLite assigns it on insert; bindToContentValues adds it for
        // full-row writes.
        values.put("`Name`", model.Name);

        values.put("`Ordinal`", model.Ordinal);

        values.put("`isSelected`", model.isSelected);
    }

    @Override
    public final void bindToContentValues(ContentValues values, UnitModel model) {
        values.put("`LocalId`", model.LocalId);

        bindToInsertValues(values, model);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, UnitModel model, int start) {
        // Offsetting by start lets one method serve both inserts: start 0 fills indices 1 to 3 of
        // the three-column insert, start 1 fills 2 to 4 after LocalId.
        statement.bindStringOrNull(1 + start, model.Name);

        statement.bindLong(2 + start, model.Ordinal);

        statement.bindLong(3 + start, model.isSelected);
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, UnitModel model) {
        // Index 1 is LocalId, matching the column order of getCompiledStatementQuery; the other
        // fields follow at 2 to 4.
        statement.bindLong(1, model.LocalId);

        bindToInsertStatement(statement, model, 1);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, UnitModel model) {
        // Indices 1 to 4 fill the SET list and index 5 repeats LocalId for the WHERE clause, so a
        // model with LocalId 7 rewrites row 7 and keeps its id.
        statement.bindLong(1, model.LocalId);

        statement.bindStringOrNull(2, model.Name);

        statement.bindLong(3, model.Ordinal);

        statement.bindLong(4, model.isSelected);

        statement.bindLong(5, model.LocalId);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, UnitModel model) {
        // The only placeholder is the LocalId in the WHERE clause of getDeleteStatementQuery.
        statement.bindLong(1, model.LocalId);
    }

    @Override
    public final String getInsertStatementQuery() {
        // Pairs with bindToInsertStatement at start 0; LocalId is left to SQLite.
        return "INSERT INTO `UnitModel`(`Name`,`Ordinal`,`isSelected`) VALUES (?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Sets LocalId explicitly; pairs with bindToStatement.
        return "INSERT INTO `UnitModel`(`LocalId`,`Name`,`Ordinal`,`isSelected`) VALUES (?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `UnitModel` SET `LocalId`=?,`Name`=?,`Ordinal`=?,`isSelected`=? WHERE `LocalId`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `UnitModel` WHERE `LocalId`=?";
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes repeated creation harmless, and AUTOINCREMENT stops SQLite from
        // reusing ids of deleted rows.
        return "CREATE TABLE IF NOT EXISTS `UnitModel`(`LocalId` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT, `Ordinal` INTEGER, `isSelected` INTEGER)";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, UnitModel model) {
        // Columns are looked up by name, and each OrDefault getter falls back to a default value
        // instead of failing on a missing column or null value.
        model.LocalId = cursor.getIntOrDefault("LocalId");
        model.Name = cursor.getStringOrDefault("Name");
        model.Ordinal = cursor.getIntOrDefault("Ordinal");
        model.isSelected = cursor.getIntOrDefault("isSelected");
    }

    @Override
    public final boolean exists(UnitModel model, DatabaseWrapper wrapper) {
        // An id of 0 or less means the row was never inserted, so false is returned without
        // running the count query.
        return model.LocalId > 0 && SQLite.selectCountOf()
                .from(UnitModel.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(UnitModel model) {
        // Filters on the primary key alone; exists uses this clause for its count query.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(LocalId.eq(model.LocalId));
        return clause;
    }
}
