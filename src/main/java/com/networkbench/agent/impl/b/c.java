/*
 * Registers the app with a remote collector and uploads batches of transactions, errors and device
 * metrics to it. h() builds a registration request from the static config q, saves the returned
 * did in shared preferences and installs a new state object in m. c() reports connected whenever m
 * differs from s.c. The upload path a(value, ...) calls h() first when not connected, then sends
 * the batch, capping actions at state.h() and carrying a pending request count in d_2.c between
 * calls. Listeners in n hear of connect and disconnect through a copied list; m and o_2 are
 * guarded by this, n by its own monitor.
 */
package com.networkbench.agent.impl.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.b_2;
import com.networkbench.agent.impl.d_2;

import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class c
{
  private static final com.networkbench.agent.impl.c.c i = com.networkbench.agent.impl.c.d.a();
  private static final String e_2 = "cpu";

  private static final String f = "cpu_sys";

  private static final String g = "cpu_user";

  private static final String h = "mem";

  private static final String b_3 = "sd";

  private static final String c = "NBSAgent";

  private static final String d_3 = "Android";
  private final String j_2;
  private final String k_2;
  private final String l;
  /**
   * Static, so each new instance replaces the config that m() and h() read for every instance.
   */
  private static e q;

  private p p;
  /**
   * Starts at s.c, the value c() treats as not connected; a() and a(boolean) put it back there.
   */
  private s m = s.c;
  private com.networkbench.agent.impl.instrumentation.d o_2;

  /**
   * Every access locks on the list itself, and dispatch iterates a copy from j().
   */
  private ArrayList<g> n = new ArrayList();

  /**
   * Set by each constructor to the version string m() builds.
   */
  public static String a_3;
  private Context r;

  /**
   * q must be assigned before m() runs at the end, because m() reads it. The optional size
   * category becomes a lowercase "size" entry in extras.
   */
  public c(Context context, e config) { r = context;
    q = config;
    j_2 = config.a();
    k_2 = config.c();
    l = config.d();

    HashMap extras = new HashMap();
    i sizeCategory = config.g();
    if (sizeCategory != null) {
      extras.put("size", sizeCategory.name().toLowerCase());
    }

    p = ((p)new p("Android", config.j(), config.h(), config.i(), "NBSAgent", NBSAgent.getVersion(), config.f(), extras));
    a_3 = m();
  }

  public void a()
  {
    synchronized (this) {
      m = s.c;
    }
  }

  public void a(g listener)
  {
    synchronized (n) {
      n.add(listener);
    }
  }

  public void b(g listener) {
    synchronized (n) {
      n.remove(listener);
    }
  }

  public void a(s state) {
    synchronized (this) {
      m = state;
    }
  }

  /**
   * Forces a registration through h() whether or not already connected.
   */
  public void b()
    throws InterruptedIOException, r, m, o, b
  {
    h();
  }

  /**
   * Without sd, includeSd is false, so this batch adds to the pending count in d_2.c instead of
   * sending it.
   */
  public void a(double value, Collection<q> transactions, Collection<k> errors)
    throws InterruptedIOException, r, m, o, b
  {
    a(value, transactions, errors, 0.0D, false);
  }

  public void a(double value, Collection<q> transactions, Collection<k> errors, double sd)
    throws InterruptedIOException, r, m, o, b
  {
    a(value, transactions, errors, sd, true);
  }

  public void a(com.networkbench.agent.impl.instrumentation.d instrumentation)
  {
    synchronized (this) {
      o_2 = instrumentation;
    }
  }

  private s f() {
    synchronized (this) {
      return m;
    }
  }

  private void a(double value, Collection<q> transactions, Collection<k> errors, double sd, boolean includeSd)
    throws InterruptedIOException, r, m, o, b
  {
    // Registers first when not connected, so the upload has a state to send with.
    if (!c()) {
      h();
    }

    try
    {
      a(transactions, errors, sd, includeSd);
    }
    catch (l ex) {
      // the stored device id is no longer accepted, so drop it before failing
      String prefsName = d_2.g(r.getPackageName());
      SharedPreferences.Editor editor = r.getSharedPreferences(prefsName, 0).edit();
      editor.putString("did", null);
      editor.commit();
      throw new o(ex.getMessage());
    }
  }

  public boolean c()
  {
    synchronized (this) {
      return m != s.c;
    }
  }

  /**
   * Only acts when connected. Listeners hear of the disconnect first, and the finally block resets
   * the state even when a listener throws, so c() reads false afterwards.
   */
  public void a(boolean notifyAgent)
  {
    synchronized (this) {
      if (c())
        try {
          i();
        }
        finally {
          a();
          if (notifyAgent)
            NBSAgent.g();
        }
    }
  }
  /**
   * Passed as the third argument of each upload call in this class.
   */
  String d()
  {
    return m.g();
  }

  public j e()
  {
    return p;
  }

  private void a(Context context)
    throws com.networkbench.agent.impl.e.h, JSONException
  {
    String body = com.networkbench.agent.impl.e.j.a(context).a(context, 1, "https://redirect.networkbench.com/getMobileRedirectHost", null);
    JSONObject jsonObject = new JSONObject(body);
    String status = jsonObject.getString("status");

    if (status.equals("success")) {
      String host = jsonObject.getString("result");
      com.networkbench.agent.impl.e.j.b_3 = MessageFormat.format("{0}://{1}", new Object[] { com.networkbench.agent.impl.e.j.a() ? "https" : "http", host });
    }
  }

  // screen diagonal in inches
  private double g()
  {
    DisplayMetrics displayMetrics = r.getResources().getDisplayMetrics();
    // widthPixels / xdpi is float division, giving inches. For 1080 x 1920 px at 400 dpi: 2.7 and
    // 4.8 in, sqrt(7.29 + 23.04) ≈ 5.51.
    double widthSquared = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0D);
    return Math.sqrt(Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0D) + widthSquared);
  }

  // registers the app with the collector and applies the configuration it returns
  private void h()
    throws InterruptedIOException, r, m, o, b
  {
    String response = null;
    com.networkbench.agent.impl.d.b timer = new com.networkbench.agent.impl.d.b();
    String prefsName = d_2.g(r.getPackageName());
    SharedPreferences sharedPreferences = r.getSharedPreferences(prefsName, 0);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    try
    {
      new JSONArray(Arrays.asList( new JSONArray[] { k(), l().a() }));

      timer.a();
      JSONObject request = new JSONObject();
      // Sends the stored did, or "" when e.o.o(storedDid) is true.
      String storedDid = sharedPreferences.getString("did", null);
      if (!com.networkbench.agent.impl.e.o.o(storedDid)) {
        request.put("did", storedDid);
      }
      else {
        request.put("did", "");
      }

      JSONObject sizeObject = new JSONObject();
      sizeObject.put("size", q.g().ordinal());
      // Device fields in fixed order: the diagonal as text, q.h(), q.i(), platform, q.j(), agent
      // name and version, then an object holding the size category's ordinal.
      String[] deviceFields = { "" + g(), q.h(), q.i(), "Android", q.j(), "agent-android", NBSAgent.getVersion() };

      JSONArray deviceArray = new JSONArray(Arrays.asList(deviceFields));
      deviceArray.put(sizeObject);
      request.put("dev", deviceArray);

      String[] appFields = { q.d(), q.a(), q.c(), q.b() };
      JSONArray appArray = new JSONArray(Arrays.asList(appFields));
      request.put("app", appArray);

      // Resolves the host once when e.j.b_3 fails the e.o.o check. If it still fails, no request
      // is sent, response stays null, and the method returns below without changing state.
      if (com.networkbench.agent.impl.e.o.o(com.networkbench.agent.impl.e.j.b_3)) {
        a(r);
      }
      if (!com.networkbench.agent.impl.e.o.o(com.networkbench.agent.impl.e.j.b_3)) {
        response = com.networkbench.agent.impl.e.j.a(r).a(r, com.networkbench.agent.impl.e.j.b.initMobileApp, null, request.toString());
        Log.i("NBSAgent", "connect success!");
      }

      com.networkbench.agent.impl.d.a.a().b("Supportability/MobileAgent/Collector/Connect", timer.b());
    }
    catch (JSONException ex)
    {
      throw new r(ex);
    }
    catch (com.networkbench.agent.impl.e.h ex) {
      // An e.h failure is only printed; response stays null, so the state is left as it was.
      ex.printStackTrace();
    }
    catch (l ex) {
      editor.putString("did", null);
      editor.commit();
      throw new o(ex.getMessage());
    }

    if (response == null) {
      return;
    }
    // Parsing and the state swap run under this lock, so the synchronized readers see either the
    // old state or the finished one. The -1 defaults mark values the response did not fill.
    synchronized (this) {
      String token = null;
      String did = null;
      long interval = -1L;
      long intervalOnIdle = -1L;
      long maxActions = -1L;
      long actionAge = -1L;
      int errTrace = 0;
      int maxErrors = -1;
      int errRspSize = -1;
      int stackDepth = -1;
      int urlFilterMode = 0;
      ArrayList urlRules = null;
      ArrayList ignoredErrRules = null;
      try
      {
        JSONObject responseObject = new JSONObject(response);
        String status = responseObject.getString("status");
        // Any other status leaves token null, which the check below turns into a reset and an r.
        if (status.equals("success"))
        {
          JSONObject result = responseObject.getJSONObject("result");
          token = result.getString("token");
          did = result.getString("did");
          // The did is saved before the config is read, so it persists even if parsing fails
          // later.
          editor.putString("did", did);
          editor.commit();
          int enabled = result.getInt("enabled");
          d_2.c().a(enabled);

          // The enabled flag goes to d_2.c() first. When its w() check then fails, the else branch
          // stores a disabled-until time and throws b instead of connecting.
          if (d_2.c().w()){
            JSONObject cfg = result.getJSONObject("cfg");
            interval = cfg.getLong("interval");
            intervalOnIdle = cfg.getLong("intervalOnIdle");
            maxActions = cfg.getLong("actions");
            actionAge = cfg.getLong("actionAge");

            // Stored as 1 or 0 and turned back into a boolean when the state is built.
            errTrace = cfg.getBoolean("enableErrTrace") ? 1 : 0;
            maxErrors = cfg.getInt("errs");
            errRspSize = cfg.getInt("errRspSize");
            stackDepth = cfg.getInt("stackDepth");
            urlFilterMode = cfg.getInt("urlFilterMode");

            // urlRules is read only for a non-zero filter mode and must then be present, or
            // getJSONArray throws and the connect fails with r. The list stays null when no rules
            // come back.
            if (urlFilterMode != 0) {
              JSONArray urlRuleArray = cfg.getJSONArray("urlRules");
              for (int index = 0; index < urlRuleArray.length(); ++index) {
                JSONObject ruleObject = urlRuleArray.getJSONObject(index);
                int matchMode = ruleObject.getInt("matchMode");
                String rule = ruleObject.getString("rule");
                s.b urlRule = new s.b();
                urlRule.a = matchMode;
                urlRule.b = rule;

                if (urlRules == null) {
                  urlRules = new ArrayList();
                }
                urlRules.add(urlRule);
              }
            }

            // Optional: a missing or JSON-null ignoredErrRules leaves the list null.
            if ((cfg.has("ignoredErrRules")) && (!cfg.isNull("ignoredErrRules"))) {
              JSONArray ignoredRuleArray = cfg.getJSONArray("ignoredErrRules");
              if (ignoredRuleArray != null)
                for (int index = 0; index < ignoredRuleArray.length(); ++index)
                {
                  JSONObject ruleObject = (JSONObject)ignoredRuleArray.get(index);
                  int matchMode = ruleObject.getInt("matchMode");
                  String rule = ruleObject.getString("rule");
                  String errs = ruleObject.getString("errs");
                  s.a ignoredRule = new s.a();
                  ignoredRule.a = matchMode;
                  ignoredRule.b = rule;
                  ignoredRule.c = errs;

                  if (ignoredErrRules == null) {
                    ignoredErrRules = new ArrayList();
                  }
                  ignoredErrRules.add(ignoredRule);
                }
            }
          }
          else
          {
            try {
              int disabledMinutes = result.getInt("disabledTimeout");

              // Clamped to 0..10080 minutes (seven days) and saved as an absolute
              // epoch-millisecond deadline. Calendar field 12 is MINUTE, so 30 gives now plus
              // 1,800,000 ms.
              if (disabledMinutes < 0) {
                disabledMinutes = 0;
              } else if (disabledMinutes > 10080) {
                disabledMinutes = 10080;
              }
              Calendar calendar = Calendar.getInstance();
              calendar.setTime(new Date());
              calendar.add(12, disabledMinutes);

              editor.putLong("disabledTimeout", calendar.getTimeInMillis());
              editor.commit();
            }
            catch (JSONException ignored) {
            }
            // Thrown even when disabledTimeout was missing and no deadline was saved.
            throw new b();
          }
        }
      } catch (JSONException ex) {
        // Resets to s.c before failing, so c() reads false.
        a();
        i.d("Error while unpacking JSON response during connect");
        throw new r(ex);
      }
      if (token == null) {
        a();
        throw new r("Missing or invalid data token");
      }

      // Rejects a negative actions value from the server.
      if (maxActions < 0L) {
        throw new r("Invalid max transaction count of " + maxActions);
      }

      long maxActionAge = actionAge;

      // Falls back to 600 when actionAge is outside 1..600: 0 and 900 become 600, while 300 stays
      // 300.
      if ((actionAge <= 0L) || (actionAge > 600L)) {
        maxActionAge = 600L;
      }

      // The token goes to d_2.c() before the state is installed. Listeners then get the installed
      // state read back through f().
      d_2.c().d(token);

      s newState = new s(token, did, interval, intervalOnIdle, maxActionAge, maxActions, stackDepth, errRspSize, errTrace != 0, maxErrors, urlFilterMode, urlRules, ignoredErrRules);

      a(newState);
      b(f());
      long now = System.currentTimeMillis();
      // Stored in whole seconds; convert truncates, so 5,999 ms becomes 5.
      d_2.c().a(TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS));
    }
  }

  private void a(Collection<q> transactions, Collection<k> errors, double sd, boolean includeSd)
    throws InterruptedIOException, r, m, o, b, l
  {
    s state = f();
    if (state == null) {
      i.d("Connection state is unexpectedly null! Aborting.");
      return;
    }
    JSONObject jsonObject;
    // With nothing to report, the body is just an empty JSON object.
    if ((transactions.size() == 0) && (errors.size() == 0) && (!includeSd))
    {
      jsonObject = new JSONObject();
      com.networkbench.agent.impl.e.j.a(r).a(r, com.networkbench.agent.impl.e.j.b.uploadMobileData, d(), jsonObject.toString());
    }
    else {
      JSONArray actionArray = new JSONArray();
      int errorCount = 0;
      int httpErrorCount = 0;
      int count = 0;
      // transactions must be an ArrayList for this cast. The sort by b_2.o_2 decides which entries
      // fall beyond the cap.
      Collections.sort((ArrayList)transactions, b_2.o_2);
      for (q transaction : transactions) {
        if (transaction == null)
          continue;
        // Only non-null entries count. From entry state.h()+1 on, each one goes to NBSAgent.a
        // instead of into the payload.
        ++count;
        if (count > state.h())
        {
          NBSAgent.a(transaction);
        }
        else {
          if (transaction.d() != 0)
            ++errorCount;
          else if (transaction.c() >= 400) {
            ++httpErrorCount;
          }

          JSONArray transactionData = new JSONArray(transaction.i());
          actionArray.put(transactionData);
        }
      }
      JSONArray errorArray = new JSONArray();
      for (k error : errors) {
        if (error == null)
          continue;
        // Null errors are skipped; each remaining one becomes one nested array.
        JSONArray errorData = new JSONArray(error.i());
        errorArray.put(errorData);
      }
      jsonObject = new JSONObject();
      try {
        jsonObject.put("mem", com.networkbench.agent.impl.e.e.a(r));

        int[] cpuUsage = com.networkbench.agent.impl.e.e.a();
        // When no CPU reading is available, all three fields are sent as 0. Otherwise "cpu" is
        // user plus sys.
        if (cpuUsage == null) {
          jsonObject.put("cpu_user", 0);
          jsonObject.put("cpu_sys", 0);
          jsonObject.put("cpu", 0);
        } else {
          jsonObject.put("cpu_user", cpuUsage[0]);
          jsonObject.put("cpu_sys", cpuUsage[1]);
          jsonObject.put("cpu", cpuUsage[0] + cpuUsage[1]);
        }

        long reportedCount;
        // min(transactions.size(), state.h()); size() here also counts null entries.
        if (transactions.size() > state.h())
          reportedCount = state.h();
        else
          reportedCount = transactions.size();
        long pending;
        // Example with a cap of 50 and d_2.c at 10: 80 transactions and 3 errors without sd make
        // d_2.c 63. A later sd call with 20 transactions sends req 83 and sets d_2.c back to 0.
        if (includeSd) {
          jsonObject.put("sd", sd);
          jsonObject.put("req", reportedCount + d_2.c);
          d_2.c = 0;
        }else{
          pending = d_2.c;
          d_2.c = (int)(reportedCount + errors.size() + pending);
        }
      } catch (JSONException ex) {
        throw new r(ex);
      }

      JSONArray deviceArray = new JSONArray();
      // The first field is "" when e.k.f(r) returns 1, otherwise NBSAgent.f(); the values of
      // e.k.f(r) and e.k.g(r) follow.
      if (com.networkbench.agent.impl.e.k.f(r) == 1){
        deviceArray.put("");
      }else{
        deviceArray.put(NBSAgent.f());
      }
      deviceArray.put(com.networkbench.agent.impl.e.k.f(r));
      deviceArray.put(com.networkbench.agent.impl.e.k.g(r));

      Location location = d_2.c().b();

      // Without a location, 0 and 0 take the two coordinate slots.
      if (location != null)
        try {
          double latitude = location.getLatitude();
          deviceArray.put(latitude);
          double longitude = location.getLongitude();
          deviceArray.put(longitude);
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
      else {
        deviceArray.put(0);
        deviceArray.put(0);
      }

      JSONObject payload = new JSONObject();
      try {
        payload.put("interval", m.b());
        payload.put("dev", deviceArray);
        payload.put("actions", actionArray);
        payload.put("metrics", jsonObject);
        payload.put("errs", errorArray);
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
      com.networkbench.agent.impl.e.j.a(r).a(r, com.networkbench.agent.impl.e.j.b.uploadMobileData, d(), payload.toString());
    }
  }
  /**
   * Connect event carrying the new state. Iterating a copy lets listeners add or remove listeners
   * during the call.
   */
  private void b(s state) {
    f event = new f(this, state);
    for (g listener : j())
      listener.a(event);
  }

  /**
   * Disconnect event, sent through the same copied list.
   */
  private void i()
  {
    f event = new f(this);
    for (g listener : j())
      listener.b(event);
  }

  private List<g> j()
  {
    synchronized (n) {
      return new ArrayList(n);
    }
  }

  /**
   * The three config values copied in the constructor, in the order a(), c(), d().
   */
  private JSONArray k() {
    return new JSONArray(Arrays.asList(new String[] { j_2, k_2, l }));
  }

  /**
   * With instrumentation set through a(d), builds a fresh p from its a() and b(); otherwise
   * returns the p made in the constructor.
   */
  private p l()
    throws JSONException
  {
    synchronized (this) {
      if (o_2 != null) {
        return p.a(o_2.a(), o_2.b());
      }
      return p;
    }
  }

  /**
   * Uses "unknown" for the OS version when q.j() throws, for example while q is still null.
   */
  private static String m()
  {
    String osVersion;
    try
    {
      osVersion = q.j();
    }
    catch (Exception ex)
    {
      osVersion = "unknown";
    }
    return MessageFormat.format("NBS Newlens Agent/{0} ({1} {2})", new Object[] { NBSAgent.getVersion(), "Android", osVersion });
  }

}
