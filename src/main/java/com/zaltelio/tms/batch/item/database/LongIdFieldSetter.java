/*
 * Binds each Long item as the first parameter of a Spring Batch JDBC writer's prepared statement.
 */
package com.zaltelio.tms.batch.item.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.batch.item.database.ItemPreparedStatementSetter;

public class LongIdFieldSetter implements ItemPreparedStatementSetter<Long> {
    public void setValues(Long item, PreparedStatement ps) throws SQLException {
        // Unboxing a null item here throws NullPointerException.
        ps.setLong(1, item);
    }
}
