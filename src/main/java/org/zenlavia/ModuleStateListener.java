package org.zenlavia;

import java.util.EventListener;

import org.osgi.framework.Bundle;

/**
 * Updates the state of the bundle owning a module when the module
 * reports a change of its resolved state.
 */
public class ModuleStateListener implements EventListener
{
    public final Framework framework;
    public ModuleStateListener(Framework f)
    {
        this.framework = f;
    }

    public void updateBundleState(ModuleEvent event)
    {
        // Lock the global framework lock so that no changes can happen while we
        // update the bundle state.
        synchronized (Framework.getLock(framework))
        {
            // Get the bundle associated to the module and
            // set its state to RESOLVED if and only if
            // that module is the bundle's current revision.
            try
            {
                // The module id is parsed as a bundle id; negative results are skipped.
                long id = BundleInstance.parseId(event.getModule().id);
                if (id >= 0)
                {
                    PluginBundle bundle =
                        (PluginBundle) framework.getBundle(id);
                    // Only the bundle's current revision changes its state, so an older revision
                    // being resolved leaves the bundle alone.
                    if (bundle.getInstance().getCurrentRevision() ==
                        event.getModule())
                    {
                        bundle.getInstance().state = Bundle.RESOLVED;
                    }
                }
            }
            catch (NumberFormatException ex)
            {
                // Module ids that are not numeric are ignored.
            }
        }
    }
}
