/*
 * Declares the columns shared by model tables through ProviGen annotations, plus constants for a
 * missing id and for integer booleans.
 */
package com.brarano.api.model.provider;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.Unique;

/**
 * Base definitions for a contract that will represent an object model in the
 * application database.
 */
public interface BaseCabinContract extends ProviGenBaseContract {

    public static final long VALUE_NO_ID = -1;
    public final static int VALUE_FALSE = 0;
    public final static int VALUE_TRUE = 1;

    /**
     * Unique with REPLACE means that inserting a row whose id already exists replaces that row
     * instead of failing.
     */
    @Column(Column.Type.TEXT)
    @Unique("REPLACE")
    public static final String ID = "id";

    @Column(Column.Type.INTEGER)
    public static final String UPDATED_AT = "updatedAt";

    @Column(Column.Type.INTEGER)
    public static final String CREATED_AT = "createdAt";

    /**
     * Declared as an integer, so it can take VALUE_TRUE (1) or VALUE_FALSE (0).
     */
    @Column(Column.Type.INTEGER)
    public static final String IS_DIRTY = "isDirty";

}
