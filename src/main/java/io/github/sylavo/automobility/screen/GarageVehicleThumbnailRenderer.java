/*
 * Sends each thumbnail state to one of a fixed set of slot renderers, picked by the state's slot
 * index, so every slot keeps its own texture. The pool's prepare hands the state to that slot, and
 * the slot's renderToTexture calls back into the pool's renderToTexture, which picks the same
 * slot's renderAutomobile again by index. Each slot records a Key of parts, baked models and pixel
 * size from its last successful draw. Its textureIsReadyToBlit returns true only while the current
 * state's Key equals the recorded one.
 */
package io.github.sylavo.automobility.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/// Renders garage thumbnails through a fixed pool of per-slot renderers.
public final class GarageVehicleThumbnailRenderer extends PictureInPictureRenderer<GarageVehicleThumbnailState> {
    /**
     * Holds one renderer per slot index, with length SLOT_COUNT. The state's constructor limits
     * slot() to that range, so indexing by it stays in bounds.
     */
    private final SlotRenderer[] slots = new SlotRenderer[GarageVehicleThumbnailState.SLOT_COUNT];

    public GarageVehicleThumbnailRenderer() {
        for (int slot = 0; slot < slots.length; slot++) {
            slots[slot] = new SlotRenderer(this, slot);
        }
    }

    @Override
    public Class<GarageVehicleThumbnailState> getRenderStateClass() {
        return GarageVehicleThumbnailState.class;
    }

    @Override
    public void prepare(GarageVehicleThumbnailState state, GuiRenderState guiState,
                        FeatureRenderDispatcher dispatcher, int guiScale) {
        slots[state.slot()].prepare(state, guiState, dispatcher, guiScale);
    }

    @Override
    protected void renderToTexture(GarageVehicleThumbnailState state, PoseStack pose, SubmitNodeCollector submitter) {
        // This is reached through SlotRenderer.renderToTexture. Indexing by state.slot() sends the
        // draw back to the slot that prepared it.
        slots[state.slot()].renderAutomobile(state, pose, submitter);
    }

    @Override
    protected String getTextureLabel() {
        return "Automobility garage thumbnail pool";
    }

    @Override
    public void close() {
        // Each slot's texture is released before the pool's own.
        for (SlotRenderer slot : slots) slot.close();
        super.close();
    }

    private static final class SlotRenderer extends PictureInPictureRenderer<GarageVehicleThumbnailState> {
        private final GarageVehicleThumbnailRenderer owner;
        private final int slot;
        private final GarageVehicleRenderSupport automobile = new GarageVehicleRenderSupport();
        /**
         * Stays null until a draw with valid bounds. While it is null, textureIsReadyToBlit is
         * false, so the slot draws again.
         */
        private Key renderedKey;

        private SlotRenderer(GarageVehicleThumbnailRenderer owner, int slot) {
            this.owner = owner;
            this.slot = slot;
        }

        @Override
        public Class<GarageVehicleThumbnailState> getRenderStateClass() {
            return GarageVehicleThumbnailState.class;
        }

        @Override
        protected boolean textureIsReadyToBlit(GarageVehicleThumbnailState state) {
            // Key is a record, so equals compares parts, the baked model list, width and height. A
            // change in any of them means the texture is not ready.
            return Key.capture(state).equals(renderedKey);
        }

        @Override
        protected void renderToTexture(GarageVehicleThumbnailState state, PoseStack pose, SubmitNodeCollector submitter) {
            // The call is routed through the pool, which in turn calls renderAutomobile on this
            // slot.
            owner.renderToTexture(state, pose, submitter);
        }

        private void renderAutomobile(GarageVehicleThumbnailState state, PoseStack pose, SubmitNodeCollector submitter) {
            Key key = Key.capture(state);
            // The key's baked models are measured, so the bounds match what the key records.
            var bounds = automobile.measure(state.automobile(), key.bakedModels());
            var fit = GarageVehicleThumbnailFit.fit(bounds, state.x1() - state.x0(), state.y1() - state.y0());
            GarageVehicleRenderSupport.render(
                    state.automobile(), pose, submitter, fit.scale(), GarageVehicleThumbnailFit.YAW_DEGREES,
                    fit.centerX(), fit.centerY(), fit.centerZ()
            );
            // Invalid bounds mean the fit used its fallback box. The key is then dropped, so the
            // next frame measures and draws again.
            renderedKey = bounds.valid() ? key : null;
        }

        @Override
        protected float getTranslateY(int height, int guiScale) {
            // Centre the model vertically in the slot texture.
            return height * 0.5F;
        }

        @Override
        protected String getTextureLabel() {
            return "Automobility garage thumbnail " + slot;
        }
    }

    private record Key(GarageVehiclePreviewState.Parts parts, List<Model<?>> bakedModels,
                       int width, int height) {
        static Key capture(GarageVehicleThumbnailState state) {
            // Width and height are x1 − x0 and y1 − y0, the same sizes that renderAutomobile
            // passes to the fit.
            return new Key(
                    state.automobile(), GarageVehicleRenderSupport.bakedModels(state.automobile()),
                    state.x1() - state.x0(), state.y1() - state.y0()
            );
        }
    }
}
