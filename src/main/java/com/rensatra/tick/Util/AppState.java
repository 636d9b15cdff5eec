/*
 * Public static fields that every screen and background task reads and writes directly; only
 * systemLogMessages takes a lock. The collections are final and are cleared and refilled in place,
 * so adapters and other holders of a reference keep seeing current data. reset() restores only the
 * session and ping-pong fields; the collections outlive it.
 */
package com.rensatra.tick.Util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.model.IndexQuote;
import app.model.LogEntry;
import app.model.ReportRecord;
import app.model.StringPair;
import app.model.SymbolInfo;
import app.model.TickRecord;

/**
 * The session and market state the screens share. The login answer fills the session values;
 * the collections are filled in place and never replaced.
 */
public class AppState {

    // Session
    public static String userId = "";
    public static String userCode = "";
    public static String password = "";
    public static String sessionId = "";
    /**
     * -10 is the starting value, and reset() restores it.
     */
    public static int loginStatus = -10;
    public static long orderNumber;
    public static String checkPriceLimit;
    public static String customErrorMessage;
    public static String customMessage;
    public static String versionDetails;
    public static String versionNo = "5.2";
    /**
     * Computed once at class load from the device's API level, giving for example "Android30".
     */
    public static String deviceUserAgent = "Android" + Build.VERSION.SDK_INT;
    /**
     * Set once when the class loads, and keeps that value unless a caller replaces it.
     */
    public static Date loginTime = new Date();
    public static String currentTime;
    // Today as "MM/dd/yyyy" when HomeActivity was created
    public static String lastSessionDate = "";
    public static String exposureTabTitles = "";
    public static String preferredAccountNo;
    public static String preferredAccountName;

    /**
     * Set in each screen's onResume. NetworkChecker reaches system services through it, so it must
     * be set before any check runs.
     */
    public static Activity currentActivity;
    public static Context currentContext;
    public static boolean homeActivityRunning;
    public static boolean loginScreenVisible;

    // Ping-pong and re-login
    public static boolean pingPongActive = true;
    public static boolean sessionInvalid;
    public static boolean sessionExpiredPending = true;
    public static boolean reloginInProgress;
    public static int reloginCount;
    public static String lastProcessedEntry = "";
    /**
     * LinkedHashMap keeps entries in insertion order. Unlike systemLogMessages, it is not
     * synchronized.
     */
    public static final LinkedHashMap<String, LogEntry> messageLog = new LinkedHashMap<String, LogEntry>();
    /**
     * Each single call on this list holds the list's lock; iterating over it needs that lock taken
     * by hand.
     */
    public static final List<LogEntry> systemLogMessages = Collections.synchronizedList(new ArrayList<LogEntry>());

    // Market
    public static String marketStatus = "";
    public static String marketStatusFirst;
    public static String marketStatusSecond;
    public static String mbpFeed = "";
    public static String mboFeed = "";
    public static final HashMap<String, IndexQuote> indexQuotes = new HashMap<String, IndexQuote>();
    public static final HashMap<String, TickRecord> tickDB = new HashMap<String, TickRecord>();
    public static final ArrayList<String> marketNames = new ArrayList<String>();

    public static final ArrayList<StringPair> accounts = new ArrayList<StringPair>();

    // Scrips: SymbolInfo name = market, code = symbol, category = company name, description = sector
    public static final ArrayList<SymbolInfo> allScrips = new ArrayList<SymbolInfo>();
    public static final ArrayList<String> scripCodes = new ArrayList<String>();
    // "CODE:MARKET"
    public static final ArrayList<String> scripKeys = new ArrayList<String>();
    public static final HashMap<String, ArrayList<SymbolInfo>> scripsByMarket = new HashMap<String, ArrayList<SymbolInfo>>();
    public static final HashMap<String, ArrayList<SymbolInfo>> scripsBySector = new HashMap<String, ArrayList<SymbolInfo>>();
    public static final HashMap<String, SymbolInfo> scripsByCodeName = new HashMap<String, SymbolInfo>();

    // PMEX contracts: their records, their symbols and "SYMBOL:FUT"
    public static final ArrayList<ReportRecord> contracts = new ArrayList<ReportRecord>();
    public static final ArrayList<String> pmexSymbols = new ArrayList<String>();
    public static final ArrayList<String> contractFutureKeys = new ArrayList<String>();

    // The watch list, "SYMBOL:MARKET"; its text is "A:REG;B:FUT;", as saved and as subscribed
    public static final ArrayList<String> userScrips = new ArrayList<String>() {
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            for (String scrip : this)
                text.append(scrip).append(';');
            return text.toString();
        }
    };
    // Scrips picked on the scrip screens, added to the watch list when HomeActivity starts
    public static final ArrayList<SymbolInfo> profileSymbols = new ArrayList<SymbolInfo>();

    /**
     * The two-decimal formats share one pattern, so 1234.56 prints "1,234.56". decimalFormat drops
     * trailing zeros, printing 1234.5 as "1,234.5". The whole-number formats print 1234.56 as
     * "1,235".
     */
    public static final DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
    public static final DecimalFormat rateFormat = new DecimalFormat("#,##0.00");
    public static final DecimalFormat amountFormat = new DecimalFormat("#,##0.00");
    public static final DecimalFormat decimalFormat = new DecimalFormat("#,##0.##");
    public static final DecimalFormat numberFormat = new DecimalFormat("#,##0");
    public static final DecimalFormat countFormat = new DecimalFormat("#,##0");
    public static final DecimalFormat volumeFormat = new DecimalFormat("#,##0");
    /**
     * Four fraction digits, so 12.5 prints "12.5000"; it is reached only through
     * getPmexPriceFormat.
     */
    private static final DecimalFormat pmexPriceFormat = new DecimalFormat("#,##0.0000");

    public static DecimalFormat getPmexPriceFormat() {
        return pmexPriceFormat;
    }

    /**
     * Back to the defaults of a new session. The watch list stays.
     */
    public static void reset() {
        // Only the session id is cleared; userId, userCode and password are left as they are.
        sessionId = "";
        loginStatus = -10;
        pingPongActive = true;
        sessionInvalid = false;
        // Goes back to true, its starting value, not to false.
        sessionExpiredPending = true;
        reloginInProgress = false;
        reloginCount = 0;
        lastProcessedEntry = "";
    }
}
