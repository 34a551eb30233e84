/*
 * Lists the sortable columns of the paginated lists and finds them by table or by position. Each
 * constant has a table and a position that stay unset until the setters assign them. Enum
 * constants are single shared instances, so a value set on one is seen by every caller in the JVM.
 * Both static lookups scan values() in declaration order and compare against that state.
 */
package com.ralmevio.eobject.core.pagination;

import java.util.ArrayList;
import java.util.List;

/**
 * List of columns used by pagination
 *
 */
public enum PaginationParameters {

    PL_DATE, PL_OPERATION, S_DATE, S_STATUS, EV_DATE, EV_TYPE,

    GW_NAME, GW_UNIQUE_ID, GW_TYPE, GW_STATUS, GW_MODEL,

    MT_UNIQUE_ID, MT_CREATION_DATE, MT_START_DATE, MT_TYPE, MT_STATUS,
    COL_LABEL,

    SIM_SERIALID, SIM_MSISDN, SIM_STATUS, SIM_FORMAT, SIM_OPERATOR,SIMPL_DATE,SIMPL_OPERATION,

    CPY_NAME, CPY_EMAIL,

    /*
     * User
     */
    US_LOGIN, US_FIRST_NAME, US_LAST_NAME, US_COMPANY, US_ROLE;

    /**
     * Column index within its table; it stays 0 until setPosition is called.
     */
    private int position;
    private PaginationTables table;

    /**
     * get a column with an index
     *
     * @param table
     * @param index
     * @return
     */
    public static PaginationParameters getByIndex(PaginationTables table, int index) {

        // The loop has no break, so it keeps the last match: if two constants share a table and
        // index, the later-declared one wins. It returns null when none match.
        PaginationParameters param = null;
        PaginationParameters[] params = PaginationParameters.values();
        for (PaginationParameters p : params) {
            if (p.getTable().equals(table) && p.getPosition() == index) {
                param = p;
            }
        }

        return param;
    }

    /**
     * get the columns of a table
     *
     * @param table
     * @return
     */
    public static List<PaginationParameters> getByTable(PaginationTables table) {

        // Results keep declaration order, e.g. GW_NAME before GW_UNIQUE_ID; the list is empty when
        // no constant belongs to the table.
        List<PaginationParameters> params = new ArrayList<>();
        for (PaginationParameters p : PaginationParameters.values()) {
            if (p.getTable().equals(table)) {
                params.add(p);
            }
        }

        return params;
    }

    public int getPosition() {
        return position;
    }

    public PaginationTables getTable() {
        return table;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTable(PaginationTables table) {
        this.table = table;
    }

}
