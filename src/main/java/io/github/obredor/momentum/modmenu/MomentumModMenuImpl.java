/*
 * Supplies Mod Menu's config screen factory, which builds an AutomobilityOptionsScreen from the
 * parent screen that Mod Menu passes to it.
 */
package io.github.obredor.momentum.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import io.github.sylavo.automobility.screen.AutomobilityOptionsScreen;

/** Mod Menu entrypoint. */
public class MomentumModMenuImpl implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return AutomobilityOptionsScreen::new;
    }
}
