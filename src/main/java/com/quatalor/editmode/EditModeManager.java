/*
 * Discovers edit-mode classes through the OpenMarkov PluginLoader and builds instances of them by
 * name. The constructor scans once and fills two maps keyed by each class's EditModeInfo name.
 * createMode later looks a class up by that name and calls its (EditorContext, ProbNet)
 * constructor reflectively, passing the context and network held here. getModes exposes only the
 * annotation metadata, and getSelectionMode is createMode with a fixed name.
 */
package com.quatalor.editmode;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.quatalor.network.view.EditorContext;
import org.openmarkov.core.model.network.ProbNet;
import org.openmarkov.plugin.Filter;
import org.openmarkov.plugin.PluginLoader;

/**
 * Edit Mode Manager.
 */
public class EditModeManager {

    /**
     * Both maps share the same keys; if two classes declare the same name, the one seen last
     * replaces the other in both.
     */
    private Map<String, EditModeInfo> modesByName = new HashMap<>();
    private Map<String, Class<?>> modeClasses = new HashMap<>();
    private EditorContext context;
    private ProbNet network;

    public EditModeManager(EditorContext ec, ProbNet network) {
        context = ec;
        this.network = network;

        // Every class returned here carries EditModeInfo, because the loader filter below only
        // accepts annotated classes.
        for (Class<?> c : loadModePlugins()) {
            EditModeInfo ei = c.getAnnotation(EditModeInfo.class);
            modesByName.put(ei.name(), ei);
            modeClasses.put(ei.name(), c);
        }
    }

    /**
     * Returns null when the name is not registered or construction fails; failures are only
     * printed, so callers must check for null.
     */
    public BaseEditMode createMode(String modeName) {
        BaseEditMode mode = null;
        if (modeClasses.containsKey(modeName)) {
            try {
                // The mode class must declare a public constructor taking exactly (EditorContext,
                // ProbNet); the NodeEditMode subclasses meet this by supplying their node type
                // themselves.
                mode = (BaseEditMode) modeClasses.get(modeName).getConstructor(EditorContext.class, ProbNet.class).newInstance(context, network);
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return mode;
    }

    /**
     * A live view of the map's values, not a copy.
     */
    public Collection<EditModeInfo> getModes() {
        return modesByName.values();
    }

    private final List<Class<?>> loadModePlugins() {
        // Any exception from loading is rethrown unchecked, with the original as its cause.
        List<Class<?>> plugins = null;
        PluginLoader loader = new PluginLoader();
        try {
            plugins = loader.loadAllPlugins(Filter.filter().toBeAnnotatedBy(EditModeInfo.class));

        } catch (Exception e) {
            throw new IllegalStateException("Could not load edit mode plugins", e);
        }
        return plugins;
    }

    public BaseEditMode getSelectionMode() {
        // Yields null when no plugin registers the name Edit.Mode.Selection.
        return createMode("Edit.Mode.Selection");
    }
}
