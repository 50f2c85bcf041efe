/*
 * Builds the system tray menu: getSystemTrayMenuItems renders an optional update item followed by
 * the session, logs, about and quit items, in that order.
 */
package com.galsavex.privacy.ui.components;

import com.galsavex.privacy.minihttp.resources.LocalConfig;

import java.awt.MenuItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Component manager decides what is enabled and what is not.
 */
public class ComponentManager {

    /**
     * Created once when the class loads; each getSystemTrayMenuItems call renders these same
     * instances into new MenuItem objects.
     */
    private static final IMenuItem[] _COMPONENTS =
        new IMenuItem[] { new SessionPanel(), new ViewLogs(), new AboutPanel(), new QuitAction()};
    private static ComponentManager _instance = null;

    private ComponentManager() {
    }

    public static ComponentManager getInstance() {
        if (_instance == null) {
            _instance = new ComponentManager();
        }
        return _instance;
    }

    public Collection<MenuItem> getSystemTrayMenuItems() {
        List<MenuItem> menuItems = new ArrayList<MenuItem>();
        // UpdatePanel is created on each call, and only when LocalConfig does not disable updates.
        if (!LocalConfig.disableUpdates()) {
            menuItems.add(new UpdatePanel().render());
        }
        for (IMenuItem iComponent : _COMPONENTS) {
            menuItems.add(iComponent.render());
        }
        return menuItems;
    }

}
