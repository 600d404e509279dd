package kd.bos.form;

/**
 * Stand-in for the hosting platform's close call-back: which plug-in is called back (with which
 * action id) when a shown form closes.
 */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return (plugin == null ? "null" : plugin.getClass().getSimpleName()) + "/" + actionId;
    }
}
