// Console verbs on the integrated server and the joined client: tick, cmd, setblock, use, interact, look, render, entities, state, give, restart, join, leave.
package standin.console;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import standin.launch.Main;

/** One client ("Player") joined to the integrated server of the world in {@code <gameDir>/saves/world}. */
public final class GameVerbs {
	static final String NAME = "Player";
	private static Minecraft minecraft;
	private static MinecraftServer server;
	/** [client end, server end] of the current link, or null before the first join. */
	private static Connection[] link;
	private static String joinMode = "";
	/** Links of earlier clients set aside by a join while joined: their players and connections stay, their client ends no longer run. */
	private static final List<Connection[]> kept = new ArrayList<>();
	private static String name = NAME;
	private static int chatShown, soundsShown;
	private static Component overlayShown;
	private static Screen screenShown;

	private GameVerbs() {}

	public static void register() {
		Blocks.AIR.defaultBlockState(); // registers the vanilla blocks, as the game's bootstrap does
		Console.verb("tick", args -> {
			for (int i = args.isBlank() ? 1 : Integer.parseInt(args.strip()); i > 0; i--) tick();
		});
		Console.verb("cmd", args -> client().sendCommand(args.strip()));
		Console.verb("setblock", args -> {
			String[] parts = args.strip().split("\\s+");
			if (parts.length != 4) throw new IllegalArgumentException("setblock <x> <y> <z> <id>");
			Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(parts[3]));
			if (block == null) throw new IllegalArgumentException("no block " + parts[3]);
			server.overworld().setBlockAndUpdate(pos(parts), block.defaultBlockState());
		});
		Console.verb("use", args -> {
			ServerPlayer player = player();
			BlockPos pos = pos(args.strip().split("\\s+"));
			BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false); // the middle of the top face
			// Unlike the game's handling of a use on a block, the block's useItemOn with the held
			// item is never tried first, and a sneaking player holding an item still uses the
			// block; only then, as in the game, the item's useOn runs if the block did not consume
			// the action.
			InteractionResult result = player.level().getBlockState(pos).useWithoutItem(player.level(), player, hit);
			ItemStack held = player.getInventory().getItem(player.getInventory().getSelectedSlot());
			if (!result.consumesAction() && !held.isEmpty()) result = held.useOn(new UseOnContext(player.level(), player, held, hit));
			Console.print("use: " + result);
		});
		// Only the entity's own interact runs; in the game, when the entity passes, the player's
		// interaction then lets the held item act on a living entity, which never happens here.
		Console.verb("interact", args -> Console.print("interact: " + entity(args).interact(player(), InteractionHand.MAIN_HAND)));
		// Aims the crosshair: the client's hit result, and its player turned toward the target.
		Console.verb("look", args -> {
			if (args.strip().equals("none")) minecraft.hitResult = null;
			else {
				Entity target = minecraft.level == null ? null : minecraft.level.getEntity(Integer.parseInt(args.strip()));
				if (target == null) throw new IllegalArgumentException("the client sees no entity " + args.strip());
				minecraft.hitResult = new EntityHitResult(target);
				Vec3 to = target.getBoundingBox().getCenter().subtract(minecraft.player.getEyePosition());
				minecraft.player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
				minecraft.player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
			}
		});
		Console.verb("render", args -> {
			// A fixed partial tick of 1.0 draws every entity at its current-tick position; the
			// game passes the fraction of a tick elapsed at each frame and interpolates between
			// the old and new positions.
			var draws = minecraft.gameRenderer.renderLevel(1.0F);
			var camera = minecraft.gameRenderer.mainCamera();
			Console.print("render: " + draws.size() + " entities drawn, fov " + String.format("%.1f", camera.calculateFov(1.0F))
				+ (camera.isDetached() ? String.format(", camera %.1f back", camera.distance()) : ""));
			for (var draw : draws) {
				Console.print("  " + draw);
				for (var node : draw.submissions().nodes()) Console.print("    " + node);
			}
		});
		Console.verb("entities", args -> {
			for (Entity e : server.overworld().getAllEntities()) {
				Console.print(String.format("  #%d %s %.2f %.2f %.2f", e.getId(), BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ())
					+ (e.isVehicle() ? " riders " + e.getPassengers().stream().map(p -> "#" + p.getId()).collect(Collectors.joining(",")) : ""));
			}
		});
		Console.verb("state", args -> {
			Entity e = entity(args);
			TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, e.registryAccess());
			e.saveWithoutId(out);
			Console.print("state #" + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + ": " + out.buildResult());
		});
		// give <item>[<component>=<value>,...] [count]: into the player's inventory; each value is read by the component's codec
		// as a string, or as a compound of strings when written {key:"text",...}.
		Console.verb("give", args -> {
			String[] parts = args.strip().split("\\s+");
			String spec = parts[0];
			CompoundTag tag = new CompoundTag();
			int bracket = spec.indexOf('[');
			tag.putString("id", bracket < 0 ? spec : spec.substring(0, bracket));
			tag.putInt("count", parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
			if (bracket >= 0) {
				CompoundTag components = new CompoundTag();
				for (String pair : spec.substring(bracket + 1, spec.length() - 1).split(",(?![^{]*})")) {
					String[] kv = pair.split("=", 2);
					if (!kv[1].startsWith("{")) components.putString(kv[0], kv[1]);
					else {
						CompoundTag value = new CompoundTag();
						for (var m = java.util.regex.Pattern.compile("(\\w+):\"([^\"]*)\"").matcher(kv[1]); m.find(); ) value.putString(m.group(1), m.group(2));
						components.put(kv[0], value);
					}
				}
				tag.put("components", components);
			}
			ServerPlayer player = player();
			ItemStack stack = ItemStack.CODEC.parse(player.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag)
				.getOrThrow(IllegalArgumentException::new);
			// Whatever does not fit is discarded here, while the game's give command throws the
			// rest into the world as item entities.
			Console.print("give: " + stack + (player.getInventory().add(stack) ? "" : " (inventory full)"));
		});
		Console.verb("join", args -> join(args.strip()));
		Console.verb("leave", args -> {
			if (!joined()) throw new IllegalStateException("not joined");
			link[0].disconnect(Component.literal("Quitting"));
		});
		Console.verb("restart", args -> {
			stop();
			Console.print("server stopped");
			startServer();
			join(joinMode);
		});
	}

	/** After the mods' initializers: the client, the integrated server, and a modded player over a memory link. */
	static void start() {
		minecraft = new Minecraft();
		ClientPacketListener.onDisconnected = reason -> Console.print("disconnected: " + reason.getString());
		// The integrated server starts at launch and a player joins at once, with no title screen
		// or world menu as in the game.
		startServer();
		try {
			join("");
		} catch (RuntimeException e) {
			Console.print("error: " + e);
			e.printStackTrace();
		}
	}

	/** At the end of input and on restart: the players leave and the server stops, saving the world. */
	static void stop() {
		if (joined()) link[0].disconnect(Component.literal("Quitting"));
		for (Connection[] old : kept) old[0].disconnect(Component.literal("Quitting"));
		kept.clear();
		if (server != null) server.stopServer();
	}

	private static void startServer() {
		server = new MinecraftServer(Main.gameDir().resolve(Path.of("saves", "world")));
		minecraft.setSingleplayerServer(server);
		server.start();
	}

	/**
	 * join [--remote [--without <mod>]|--vanilla]: a vanilla client always comes over a remote link. The console runs one client: a join while
	 * joined sets the current one aside (its player stays in the world) and joins a second player, Player2.
	 */
	private static void join(String line) {
		// --without <mod>: a modded remote client lacking that mod (its channels and payloads).
		String[] parts = line.split("\\s+--without\\s+", 2);
		String mode = parts[0];
		if (!mode.isEmpty() && !mode.equals("--remote") && !mode.equals("--vanilla") || parts.length > 1 && !mode.equals("--remote"))
			throw new IllegalArgumentException("join [--remote [--without <mod>]|--vanilla]");
		if (parts.length > 1 && !FabricLoader.getInstance().isModLoaded(parts[1])) throw new IllegalArgumentException("no mod " + parts[1]);
		if (joined()) {
			kept.add(link);
			minecraft.gui.setScreen(null);
			minecraft.player = null;
			minecraft.level = null;
			minecraft.gameMode = null;
		}
		name = kept.isEmpty() ? NAME : NAME + (kept.size() + 1);
		joinMode = line;
		// A remote client is another machine's: it runs no integrated server.
		minecraft.setSingleplayerServer(mode.isEmpty() ? server : null);
		link = Connection.pair(!mode.isEmpty());
		if (parts.length > 1) link[0].leaveOut(Set.of(parts[1]));
		server.acceptConnection(link[1], name);
		new ClientConfigurationPacketListenerImpl(minecraft, link[0], !mode.equals("--vanilla"));
		for (int i = 0; i < 20 && minecraft.player == null && link[0].isConnected(); i++) tick();
		if (minecraft.player != null) Console.print("joined as " + name + " (" + (mode.isEmpty() ? "memory" : "remote") + " connection"
			+ (mode.equals("--vanilla") ? ", without the mods)" : parts.length > 1 ? ", without " + parts[1] + ")" : ")"));
		else if (link[0].isConnected()) Console.print("join: still not in play after 20 ticks");
	}

	private static boolean joined() { return link != null && link[0].isConnected(); }

	/** One game tick: the server, what the client received, then the client. */
	private static void tick() {
		// Server and client take turns on one thread, one tick each; in the game the integrated
		// server ticks on its own thread, out of step with the client.
		server.tickServer();
		if (link != null) link[0].tick();
		minecraft.tick();
	}

	/** After each verb: packets in flight are handled (no game time passes), then new chat and overlay messages, sounds played and a newly opened or closed screen are shown. */
	static void after() {
		if (joined()) {
			link[1].tick();
			link[0].tick();
		}
		if (minecraft == null) return;
		var chat = minecraft.gui.chat;
		for (; chatShown < chat.size(); chatShown++) Console.print("chat: " + chat.get(chatShown).getString());
		var sounds = minecraft.getSoundManager().played;
		for (; soundsShown < sounds.size(); soundsShown++) {
			Console.print(String.format("sound: %s pitch %.2f", sounds.get(soundsShown).getIdentifier(), sounds.get(soundsShown).getPitch()));
		}
		Component overlay = minecraft.gui.overlayMessage();
		if (overlay != overlayShown && overlay != null) Console.print("overlay: " + overlay.getString());
		overlayShown = overlay;
		Screen screen = minecraft.gui.screen();
		if (screen != screenShown) Console.print(screen == null ? "screen closed" : "screen opened: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
		screenShown = screen;
	}

	private static ClientPacketListener client() {
		ClientPacketListener connection = minecraft.getConnection();
		if (connection == null) throw new IllegalStateException("not joined");
		return connection;
	}

	private static ServerPlayer player() {
		ServerPlayer player = server.getPlayerList().getPlayer(PlayerList.offlineUuid(name));
		if (player == null || !joined()) throw new IllegalStateException("not joined");
		return player;
	}

	private static Entity entity(String id) {
		Entity entity = server.overworld().getEntity(Integer.parseInt(id.strip()));
		if (entity == null) throw new IllegalArgumentException("no entity " + id.strip());
		return entity;
	}

	private static BlockPos pos(String[] parts) {
		if (parts.length < 3) throw new IllegalArgumentException("expected x y z");
		return new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}
}
