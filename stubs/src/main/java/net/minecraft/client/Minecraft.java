// Stand-in for Minecraft's client: the one client the console drives, with its screen, level, player, options and sounds.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import com.mojang.blaze3d.platform.Window;

public class Minecraft {
	static Minecraft instance;
	public final Gui gui = new Gui(this);
	public final Font font = new Font();
	public final Options options;
	public final KeyboardHandler keyboardHandler = new KeyboardHandler();
	public final GameRenderer gameRenderer;
	public ClientLevel level;
	public LocalPlayer player;
	public MultiPlayerGameMode gameMode;
	public HitResult hitResult;
	private MinecraftServer singleplayerServer;
	private int viewX, viewZ;
	private boolean sentShift;
	private final SoundManager soundManager = new SoundManager();
	private final GameNarrator narrator = new GameNarrator();
	private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
	private final Window window = new Window(1280, 720);
	private final LanguageManager languageManager = new LanguageManager();
	private final ModelManager modelManager = new ModelManager();
	private final ResourceManager resourceManager = new MultiPackResourceManager(Minecraft.class.getClassLoader());
	private final BlockColors blockColors = new BlockColors();
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private final Thread thread = Thread.currentThread();

	public Minecraft() {
		instance = this;
		this.options = new Options();
		this.gameRenderer = new GameRenderer(this);
		reloadResourcePacks();
	}

	public static Minecraft getInstance() { return instance; }

	/** The startup resource reload: block models, then the client reload listeners, then the entity renderers. */
	public void reloadResourcePacks() {
		modelManager.reload();
		ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(resourceManager);
		gameRenderer.entityRenderDispatcher().reload();
	}

	/** Runs the task now on the client's thread, else on its next tick. */
	public void execute(Runnable task) {
		if (Thread.currentThread() == thread) task.run();
		else synchronized (tasks) { tasks.add(task); }
	}

	/** One client tick, between the tick listeners: queued tasks, the chunk view around the player, the screen, the sneak key to the server, the level, the sounds. */
	public void tick() {
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
		runAllTasks();
		if (level != null && player != null) {
			int x = (int) Math.floor(player.getX()) >> 4, z = (int) Math.floor(player.getZ()) >> 4;
			// Minecraft recentres its chunk cache only when the server sends the centre; here the
			// client recomputes it from the player's chunk each tick.
			if (level.getChunkSource().getLoadedChunksCount() == 0 || x != viewX || z != viewZ) level.getChunkSource().updateViewCenter(viewX = x, viewZ = z);
		}
		if (gui.screen() != null) gui.screen().tick();
		while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
		if (player != null && options.keyShift.isDown() != sentShift) {
			// Minecraft's player sends its whole input state whenever it changes; here only the
			// sneak key goes, once per change.
			player.connection.send(new ServerboundPlayerInputPacket(sentShift = options.keyShift.isDown()));
		}
		if (level != null) level.tick();
		soundManager.tick();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	public void runAllTasks() {
		Runnable task;
		while (true) {
			synchronized (tasks) { task = tasks.poll(); }
			if (task == null) return;
			task.run();
		}
	}

	public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
	public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
	public void setSingleplayerServer(MinecraftServer server) { this.singleplayerServer = server; }
	/**
	 * Always the player; Minecraft returns its camera entity, which spectating can change.
	 */
	public Entity getCameraEntity() { return player; }
	/**
	 * Always false; Minecraft pauses singleplayer while a pausing screen is open.
	 */
	public boolean isPaused() { return false; }
	public boolean isGameLoadFinished() { return true; }
	public SoundManager getSoundManager() { return soundManager; }
	public GameNarrator getNarrator() { return narrator; }
	public DeltaTracker getDeltaTracker() { return deltaTracker; }
	public Window getWindow() { return window; }
	public LanguageManager getLanguageManager() { return languageManager; }
	public ModelManager getModelManager() { return modelManager; }
	public BlockColors getBlockColors() { return blockColors; }
}
