/*
 * Wraps one SQLite file, tick.db, holding downloaded scrip and contract rows and a key-value
 * setting table. A download clears a table, inserts its rows and saves a load date. On later
 * starts, restoreScrips and restoreContracts rebuild the shared AppState collections from those
 * rows in insertion order. The preferred account is held in memory in this instance until
 * commitPreferredAccount writes it.
 */
package com.rensatra.tick.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.model.ReportRecord;
import app.model.StringPair;
import app.model.SymbolInfo;

/**
 * The app's local store: the scrip and contract lists with their load dates, and per user the
 * watch-list scrips, the preferred account and the market-status strings (table setting, key
 * "name:userId"). All instances share one database.
 */
public class AccountStore {

    /**
     * Defaults for the two load dates, scrip in a timestamp form and contract in a month/day/year
     * form. initLoadDates writes each one only where no date is stored.
     */
    private static final String SCRIP_DEFAULT_DATE = "2000-01-01 00:00:00.000";
    private static final String CONTRACT_DEFAULT_DATE = "01/01/2000";

    /**
     * Static so every AccountStore shares one helper; openedFor records the application Context
     * the helper was built for.
     */
    private static Context openedFor;
    private static SQLiteOpenHelper helper;

    private final SQLiteDatabase db;
    private StringPair pendingAccount;

    public AccountStore(Context context) {
        // Passing the application Context keeps the shared helper from holding an Activity; each
        // instance keeps its own writable handle from that helper.
        db = open(context.getApplicationContext()).getWritableDatabase();
    }

    private static synchronized SQLiteOpenHelper open(Context appContext) {
        // Built once per application Context. synchronized stops two threads opening stores at the
        // same moment from creating two helpers.
        if (helper == null || openedFor != appContext) {
            openedFor = appContext;
            // At version 1, onCreate runs only when the database file is new, and onUpgrade does
            // nothing, so existing tables are never altered here.
            helper = new SQLiteOpenHelper(appContext, "tick.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE scrip (_id INTEGER PRIMARY KEY AUTOINCREMENT, market TEXT, code TEXT, symbol_name TEXT, sector TEXT)");
                    db.execSQL("CREATE TABLE contract (_id INTEGER PRIMARY KEY AUTOINCREMENT, symbol TEXT, name TEXT, category TEXT, type TEXT, remark TEXT, raw_date TEXT)");
                    // name is the primary key, so each setting has exactly one row; put decides
                    // whether a second write replaces it or is dropped.
                    db.execSQL("CREATE TABLE setting (name TEXT PRIMARY KEY, value TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper;
    }

    private String get(String name) {
        Cursor cursor = db.query("setting", new String[]{"value"}, "name = ?", new String[]{name}, null, null, null);
        try {
            // Both a missing row and a NULL value come back as "", never null.
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * conflict is an SQLiteDatabase CONFLICT_ constant: REPLACE overwrites an existing row, and
     * IGNORE keeps it and drops the new value.
     */
    private void put(String name, String value, int conflict) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        db.insertWithOnConflict("setting", null, values, conflict);
    }

    /**
     * Deletes every scrip row but leaves the scrip load date in setting untouched.
     */
    public void clearScrips() {
        db.delete("scrip", null, null);
    }

    public void insertScrip(String market, String code, String symbolName, String sectorName) {
        ContentValues values = new ContentValues();
        values.put("market", market);
        values.put("code", code);
        values.put("symbol_name", symbolName);
        values.put("sector", sectorName);
        // Rows are not checked for duplicates; the _id each one gets fixes the order in which
        // restoreScrips reads them back.
        db.insert("scrip", null, values);
    }

    public void saveScripLoadDate(String date) {
        put("scrip", date, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearContracts() {
        db.delete("contract", null, null);
    }

    public void insertContract(String symbol, String name, String category, String type, String remark, String rawDate) {
        ContentValues values = new ContentValues();
        values.put("symbol", symbol);
        values.put("name", name);
        values.put("category", category);
        values.put("type", type);
        values.put("remark", remark);
        values.put("raw_date", rawDate);
        db.insert("contract", null, values);
    }

    public void saveContractLoadDate(String date) {
        put("contract", date, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @param key "scrip" or "contract"
     * @return the stored load date, or "" if none is stored
     */
    public String getLoadDate(String key) {
        return get(key);
    }

    /**
     * Stores the default load dates where none is stored yet: an old scrip date, so that the
     * server sends every scrip, and an old contract date, so that contracts are downloaded.
     */
    public void initLoadDates() {
        // CONFLICT_IGNORE keeps a date already saved by a download. On a first run both keys get
        // the defaults, so getLoadDate("contract") then returns CONTRACT_DEFAULT_DATE.
        put("scrip", SCRIP_DEFAULT_DATE, SQLiteDatabase.CONFLICT_IGNORE);
        put("contract", CONTRACT_DEFAULT_DATE, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public int getContractCount() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db, "contract");
    }

    /**
     * Fills the AppState scrip lists and maps from the stored scrips, as the scrip download does.
     */
    public void restoreScrips() {
        // All six collections are emptied first, so a restore after a download does not leave
        // duplicates.
        AppState.scripCodes.clear();
        AppState.scripKeys.clear();
        AppState.allScrips.clear();
        AppState.scripsByCodeName.clear();
        AppState.scripsByMarket.clear();
        AppState.scripsBySector.clear();

        // Ordering by _id returns the rows in insertion order, so the lists come back in download
        // order.
        Cursor cursor = db.query("scrip", new String[]{"market", "code", "symbol_name", "sector"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                SymbolInfo info = new SymbolInfo();
                // Columns map onto SymbolInfo as AppState documents it: market into name, code
                // into code, company name into category and sector into description.
                info.setName(cursor.getString(0));
                info.setCode(cursor.getString(1));
                info.setCategory(cursor.getString(2));
                info.setDescription(cursor.getString(3));

                AppState.allScrips.add(info);
                AppState.scripCodes.add(info.getCode());
                AppState.scripKeys.add(info.getCode() + ":" + info.getName());
                // Each grouping map gets a new list the first time a market or sector appears. A
                // null sector is a valid HashMap key and groups those scrips together.
                if (!AppState.scripsByMarket.containsKey(info.getName()))
                    AppState.scripsByMarket.put(info.getName(), new ArrayList<>());
                AppState.scripsByMarket.get(info.getName()).add(info);
                if (!AppState.scripsBySector.containsKey(info.getDescription()))
                    AppState.scripsBySector.put(info.getDescription(), new ArrayList<>());
                AppState.scripsBySector.get(info.getDescription()).add(info);
                // Keyed by getCodeName(). A later scrip with the same key overwrites the earlier
                // one in this map, while both stay in allScrips.
                AppState.scripsByCodeName.put(info.getCodeName(), info);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Fills AppState.contracts, pmexSymbols and contractFutureKeys from the stored contracts.
     */
    public void restoreContracts() {
        AppState.contracts.clear();
        AppState.pmexSymbols.clear();
        AppState.contractFutureKeys.clear();

        Cursor cursor = db.query("contract", new String[]{"symbol", "name", "category", "type", "remark", "raw_date"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ReportRecord record = new ReportRecord();
                record.setSymbol(cursor.getString(0));
                record.setName(cursor.getString(1));
                record.setCategory(cursor.getString(2));
                record.setType(cursor.getString(3));
                record.setRemark(cursor.getString(4));
                record.setRawDate(cursor.getString(5));

                AppState.pmexSymbols.add(record.getSymbol());
                // A symbol "GOLD", for example, yields "GOLD:FUT" in contractFutureKeys.
                AppState.contractFutureKeys.add(record.getSymbol() + ":FUT");
                AppState.contracts.add(record);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * @param scrips the watch list as AppState.userScrips prints it, "A:REG;B:FUT;", or ""
     */
    public void saveUserScrips(String userId, String scrips) {
        // CONFLICT_REPLACE overwrites the whole list, which is stored as one row per user.
        put("userScrips:" + userId, scrips, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getUserScrips(String userId) {
        // Returns "" for a user with no saved watch list.
        return get("userScrips:" + userId);
    }

    public StringPair getMarketStatusStrings(String userId) {
        // Either half is "" when its key is not stored.
        return new StringPair(get("marketStatusFirst:" + userId), get("marketStatusSecond:" + userId));
    }

    /**
     * @return first = account number, second = account name; both "" if none is chosen
     */
    public StringPair getPreferredAccount(String userId) {
        return new StringPair(get("accountNo:" + userId), get("accountName:" + userId));
    }

    public void setPreferredAccount(StringPair account, String userId) {
        // Held only in this instance: another AccountStore does not see it, and nothing is stored
        // until commitPreferredAccount runs.
        pendingAccount = account;
    }

    public void commitPreferredAccount(String userId) {
        // With no pending account there is nothing to write. After a write the pending value is
        // cleared, so a second commit does nothing.
        if (pendingAccount == null)
            return;
        // Number and name go into two separate rows, each replaced on its own.
        put("accountNo:" + userId, pendingAccount.getFirst(), SQLiteDatabase.CONFLICT_REPLACE);
        put("accountName:" + userId, pendingAccount.getSecond(), SQLiteDatabase.CONFLICT_REPLACE);
        pendingAccount = null;
    }
}
