/*
 * main loads the store, sets the request context and dispatches on the first argument; whatever
 * the outcome, it then waits for the task pools, saves the store and prints each entity whose
 * record count changed. Exit status is 2 for too few arguments or an unknown command, 1 when the
 * command throws (a reflective call's wrapped cause is printed), 3 when only the pool wait times
 * out, else 0. runService and runForm use the last matching method that getMethods lists, while
 * find returns the first. apply tries a header key, then its "ID" spelling, converting the value
 * by a JSON round trip.
 */
package stubs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.ObjectDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.RecordingFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.biz.EBServiceMethod;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.utils.AESUtil;

/**
 * Stand-in for the hosting platform's side of a run: loads the tenant's data file into the store
 * (system property ebg.store, default run/data/tenant.json), sets the request context (the file's
 * "context", overridden by ebg.tenantId / ebg.accountId / ebg.orgId / ebg.userId), does what the
 * platform would do, waits for the task pools (at most ebg.await seconds, default 1800), prints
 * what came back and saves the store.
 * <pre>
 *   task    &lt;AbstractTask class&gt; [key=value ...]          run a schedule task with these parameters
 *   list    &lt;list plug-in class&gt; &lt;operation&gt; &lt;ids&gt; [entity]
 *           fire beforeDoOperation on the selected rows (ids comma-separated, "-" for none); if not
 *           cancelled the operation runs ("delete" with an entity deletes the rows). With
 *           -Debg.returnData=... a form the plug-in opened with a close call-back returns that data.
 *   service &lt;class&gt; &lt;request.json&gt; [method]      call executeClientRequest(request, EBContext); a
 *           service that says needCheckAccNo() is refused a header accNo the tenant does not hold
 *   feedback &lt;request.json&gt;   a balance feedback on a bank statement (BalanceReconciliationRequestEB, header
 *           bankVersionID / bankLoginID) through the bank's IBankBalanceReconciliation
 *   form    &lt;class&gt;[#method] &lt;bank login number&gt; [field=value ...]
 *           open the receipt settings form of a bank login (its number, name, group = bank version and
 *           every "receipt" parameter of the login as a field; a password field shows ****** and the
 *           stored secret sits in the page cache under password_&lt;field&gt;), let field=value pairs
 *           change fields as a user would type them, then call the class's method (default
 *           interceptor) taking (IDataModel, IFormView); prints what it returned and showed
 * </pre>
 */
public class Host {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Host task <class> [key=value ...] | list <plugin> <operation> <ids> [entity]"
                    + " | service <class> <request.json> [method] | feedback <request.json> | form <class>[#method] <bank login> [field=value ...]");
            System.exit(2);
        }
        File storeFile = DataStore.defaultFile();
        DataStore store = DataStore.get();
        store.load(storeFile);
        RequestContext.set(context(store.getContext()));
        System.out.println("context: " + RequestContext.get() + ", store: " + storeFile);
        Map<String, Integer> before = store.counts();

        int exit = 0;
        try {
            switch (args[0]) {
                case "task":
                    runTask(args);
                    break;
                case "list":
                    runList(args);
                    break;
                case "service":
                    runService(args);
                    break;
                case "feedback":
                    runFeedback(args);
                    break;
                case "form":
                    runForm(args);
                    break;
                default:
                    System.err.println("unknown command " + args[0]);
                    exit = 2;
            }
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
            System.out.println("failed: " + cause);
            cause.printStackTrace();
            exit = 1;
        }
        long awaitSeconds = Long.parseLong(System.getProperty("ebg.await", "1800"));
        if (!ThreadPools.awaitAll(awaitSeconds * 1000L)) {
            System.out.println("pools still busy after " + awaitSeconds + " s: " + ThreadPools.pendingCount() + " pending");
            exit = exit == 0 ? 3 : exit;
        }
        store.save(storeFile);
        Map<String, Integer> after = store.counts();
        TreeSet<String> names = new TreeSet<>(before.keySet());
        names.addAll(after.keySet());
        for (String name : names) {
            int b = before.getOrDefault(name, 0);
            int a = after.getOrDefault(name, 0);
            if (a != b) {
                System.out.println("store: " + name + " " + b + " -> " + a + " records");
            }
        }
        System.out.println("saved " + storeFile);
        System.exit(exit);
    }

    private static RequestContext context(Map<String, Object> fileContext) {
        RequestContext rc = new RequestContext();
        rc.setTenantId(value(fileContext, "tenantId", "ebg_tenant"));
        rc.setAccountId(value(fileContext, "accountId", "1001"));
        rc.setOrgId(Long.parseLong(value(fileContext, "orgId", "100000")));
        rc.setUserId(value(fileContext, "userId", "1"));
        rc.setUserName(value(fileContext, "userName", "admin"));
        return rc;
    }

    private static String value(Map<String, Object> fileContext, String key, String def) {
        String v = System.getProperty("ebg." + key);
        if (v == null && fileContext.get(key) != null) {
            v = String.valueOf(fileContext.get(key));
        }
        return v == null ? def : v;
    }

    private static void runTask(String[] args) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        System.out.println("task " + args[1] + " " + params);
        task.execute(RequestContext.get(), params);
        System.out.println("task returned; waiting for the pools");
    }

    private static void runList(String[] args) throws Exception {
        if (args.length < 4) {
            throw new IllegalArgumentException("list <plugin class> <operation> <ids> [entity]");
        }
        AbstractListPlugin plugin = (AbstractListPlugin) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        RecordingFormView view = new RecordingFormView();
        plugin.setView(view);
        String operation = args[2];
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (!"-".equals(args[3])) {
            for (String id : args[3].split(",")) {
                String s = id.trim();
                if (!s.isEmpty()) {
                    rows.add(new ListSelectedRow(s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s));
                }
            }
        }
        BeforeDoOperationEventArgs event = new BeforeDoOperationEventArgs(new FormOperate(operation), rows);
        plugin.beforeDoOperation(event);
        if (event.isCancel()) {
            view.record("[cancelled] " + operation);
        } else {
            view.record("[operation] " + operation + " on " + rows);
            if ("delete".equals(operation) && args.length > 4 && !rows.isEmpty()) {
                int n = DeleteServiceHelper.delete(new DynamicObjectType(args[4]), rows.getPrimaryKeyValues());
                view.record("[deleted] " + n + " of " + args[4]);
            }
        }
        String returnData = System.getProperty("ebg.returnData");
        if (returnData != null) {
            for (FormShowParameter form : view.getShownForms()) {
                if (form.getCloseCallBack() != null && form.getCloseCallBack().getPlugin() == plugin) {
                    view.record("[closed] " + form.getFormId() + " returning " + returnData);
                    plugin.closedCallBack(new ClosedCallBackEvent(form, form.getCloseCallBack().getActionId(), returnData));
                }
            }
        }
        ThreadPools.awaitAll(Long.parseLong(System.getProperty("ebg.await", "1800")) * 1000L);
        System.out.println("the plug-in showed:");
        for (String line : view.getRecords()) {
            System.out.println("  " + line);
        }
    }

    private static void runForm(String[] args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("form <class>[#method] <bank login number> [field=value ...]");
        }
        String[] target = args[1].split("#", 2);
        String methodName = target.length > 1 ? target[1] : "interceptor";
        String tenant = RequestContext.get().getTenantId();
        DynamicObject login = BusinessDataServiceHelper.loadSingle("aqap_bd_banklogin", "",
                new QFilter[]{new QFilter("number", "=", args[2]), new QFilter("custom_id", "=", tenant)});
        if (login == null) {
            throw new IllegalArgumentException("no bank login " + args[2] + " of tenant " + tenant);
        }
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("receipt_bank_login");
        form.set("id", login.getPkValue());
        form.set("number", login.getString("number"));
        form.set("name", login.getString("name"));
        Object group = login.get("group");
        if (!(group instanceof DynamicObject)) {
            group = BusinessDataServiceHelper.loadSingle("aqap_bd_bankversion", "",
                    new QFilter[]{new QFilter("number", "=", login.getString("bank_version_id")), new QFilter("custom_id", "=", tenant)});
        }
        form.set("group", group);
        RecordingFormView view = new RecordingFormView(new ObjectDataModel(form), new FormShowParameter());
        // shared rows (no custom_id) first, so the tenant's own rows win
        DynamicObjectCollection rows = QueryServiceHelper.query("aqap_bank_login_config",
                "id,custom_id,bank_config_id,bank_config_value,config_type",
                new QFilter[]{new QFilter("number", "=", args[2]), new QFilter("source", "=", "receipt")}, "custom_id asc");
        for (DynamicObject row : rows) {
            String owner = row.getString("custom_id");
            if (owner != null && !owner.isEmpty() && !owner.equals(tenant)) {
                continue;
            }
            String key = row.getString("bank_config_id");
            String value = row.getString("bank_config_value");
            if ("password".equalsIgnoreCase(row.getString("config_type"))) {
                String plain = AESUtil.unencryptedDesEncrypt(value, row.getString("id"));
                view.getPageCache().put("password_" + key, AESUtil.encrypt(plain));
                value = "******";
            }
            form.set(key, value);
        }
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                form.set(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        Method method = null;
        for (Method m : Class.forName(target[0]).getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 2
                    && m.getParameterTypes()[0].isAssignableFrom(IDataModel.class)
                    && m.getParameterTypes()[1].isAssignableFrom(IFormView.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException(target[0] + " has no method " + methodName + "(IDataModel, IFormView)");
        }
        Object service = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
                : method.getDeclaringClass().getDeclaredConstructor().newInstance();
        System.out.println("form of bank login " + args[2] + ": " + form.getDataMap());
        Object result = method.invoke(service, view.getModel(), view);
        System.out.println("returned: " + JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect));
        System.out.println("the form showed:");
        for (String line : view.getRecords()) {
            System.out.println("  " + line);
        }
    }

    private static void runService(String[] args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("service <class> <request.json> [method]");
        }
        String methodName = args.length > 3 ? args[3] : "executeClientRequest";
        Class<?> cls = Class.forName(args[1]);
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 2 && !m.isBridge()) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException(cls.getName() + " has no method " + methodName + "(request, context)");
        }
        String text = new String(Files.readAllBytes(new File(args[2]).toPath()), StandardCharsets.UTF_8);
        JSONObject json = JSON.parseObject(text);
        Object request = JSON.parseObject(text, method.getGenericParameterTypes()[0]);
        // as on the platform, the gateway's bank bundle is up before any service call comes in
        Class.forName("kd.ebg.receipt.common.framework.frame.BankBundleManager").getMethod("getInstance").invoke(null);
        Object context = serviceContext(method.getParameterTypes()[1], json);
        Object service = cls.getDeclaredConstructor().newInstance();
        System.out.println("service " + cls.getName() + "." + methodName + " " + json.toJSONString());
        String accNo = json.getJSONObject("header") == null ? null : json.getJSONObject("header").getString("accNo");
        String tenant = RequestContext.get().getTenantId();
        if (service instanceof EBServiceMethod && ((EBServiceMethod<?, ?>) service).needCheckAccNo() && accNo != null
                && BankAcntService.getInstance().selectByCustomIDAndAccNo(accNo, tenant) == null) {
            throw EBExceiptionUtil.serviceException("account " + accNo + " is not an account of tenant " + tenant);
        }
        Object response = method.invoke(service, request, context);
        System.out.println("response:");
        System.out.println(JSON.toJSONString(response, SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    private static void runFeedback(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
        JSONObject header = JSON.parseObject(text).getJSONObject("header");
        String version = header.getString("bankVersionID");
        Object request = JSON.parseObject(text,
                Class.forName("kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB"));
        Class<?> bundle = Class.forName("kd.ebg.receipt.common.framework.frame.BankBundleManager");
        Object manager = bundle.getMethod("getInstance").invoke(null);
        // the bank login's context, as the download stage sets it
        EBContext.setContext(EBContext.builder().customID(RequestContext.get().getTenantId())
                .bankLoginID(header.getString("bankLoginID")).bankVersionID(version).build());
        EBContext.initParameter();
        Object impl = bundle.getMethod("getImpl", String.class, Class.class, Object.class).invoke(manager, version,
                Class.forName("kd.ebg.receipt.business.receipt.atom.reconciliation.IBankBalanceReconciliation"), request);
        System.out.println("feedback " + JSON.toJSONString(request));
        Object response = ((IBankService) impl).doBiz(request);
        System.out.println("response:");
        System.out.println(JSON.toJSONString(response, SerializerFeature.PrettyFormat));
    }

    /**
     * Builds the gateway context the service method takes, without depending on its class: through
     * its static builder() (or no-arg constructor and setters), filled with customID = tenant id
     * and the request header's other text fields (name as is, or with "Id" spelled "ID"; a header
     * customId does not replace the tenant); then made the thread's context through a static
     * setContext if there is one.
     */
    private static Object serviceContext(Class<?> type, JSONObject request) throws Exception {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("customID", RequestContext.get().getTenantId());
        JSONObject header = request == null ? null : request.getJSONObject("header");
        if (header != null) {
            for (Map.Entry<String, Object> e : header.entrySet()) {
                if (!"customId".equalsIgnoreCase(e.getKey())
                        && (e.getValue() instanceof String || e.getValue() instanceof Number || e.getValue() instanceof Boolean)) {
                    values.put(e.getKey(), e.getValue());
                }
            }
        }
        Object ctx;
        Method builderMethod = find(type, "builder", 0);
        if (builderMethod != null && java.lang.reflect.Modifier.isStatic(builderMethod.getModifiers())) {
            Object builder = builderMethod.invoke(null);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                apply(builder, e.getKey(), e.getValue(), "");
            }
            ctx = builder.getClass().getMethod("build").invoke(builder);
        } else {
            ctx = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                apply(ctx, e.getKey(), e.getValue(), "set");
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals("setContext") && m.getParameterCount() == 1
                    && java.lang.reflect.Modifier.isStatic(m.getModifiers())
                    && m.getParameterTypes()[0].isAssignableFrom(type)) {
                m.invoke(null, ctx);
            }
        }
        return ctx;
    }

    private static void apply(Object target, String key, Object value, String prefix) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        names.add(key);
        if (key.endsWith("Id")) {
            names.add(key.substring(0, key.length() - 2) + "ID");
        }
        for (String name : names) {
            String methodName = prefix.isEmpty() ? name : prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method m = find(target.getClass(), methodName, 1);
            if (m != null) {
                Object arg = JSON.parseObject(JSON.toJSONString(value), m.getParameterTypes()[0]);
                m.invoke(target, arg);
                return;
            }
        }
    }

    private static Method find(Class<?> type, String name, int params) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) {
                return m;
            }
        }
        return null;
    }
}
