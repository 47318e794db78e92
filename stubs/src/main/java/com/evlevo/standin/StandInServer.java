// Stand-in for a Paper server: it loads one plug-in as Paper does (plugin.yml, the main class it
// names, onEnable; onDisable at stop), ticks 20 times a second, and lets a console act as players.
// Tests drive the same object through execute and tick.
package com.evlevo.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class StandInServer {

    private static final long TICK_MILLIS = 50L;

    private final File workDir;
    private final File pluginPath;
    private final Consumer<String> output;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final World world = new World("world");
    private Server server;
    private JavaPlugin plugin;
    private volatile boolean running;

    /**
     * @param workDir    holds plugins/&lt;name&gt;/, the plug-in's data folder, and usercache.yml
     * @param pluginPath the plug-in's jar or classes folder, holding plugin.yml
     */
    public StandInServer(File workDir, File pluginPath, Consumer<String> output) {
        this.workDir = workDir;
        this.pluginPath = pluginPath;
        this.output = output;
    }

    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(new File(args.length > 0 ? args[0] : "run"),
                new File(args.length > 1 ? args[1] : "target/classes"), System.out::println);
        host.start();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server like "stop".
            }
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (host.running) {
            long tickStart = System.currentTimeMillis();
            host.tick(1);
            for (String line = input.poll(); line != null && host.running; line = input.poll()) {
                host.execute(line);
            }
            Thread.sleep(Math.max(0L, TICK_MILLIS - (System.currentTimeMillis() - tickStart)));
        }
    }

    /** Creates the plug-in's main class from plugin.yml and enables it. */
    public void start() throws Exception {
        server = new Server(line -> {
            lines.add(line);
            output.accept(line);
        });
        Bukkit.setServer(server);
        server.addWorld(world);
        YamlConfiguration cache = userCache().exists() ? YamlConfiguration.loadConfiguration(userCache())
                : new YamlConfiguration();
        for (String id : cache.getKeys(false)) {
            server.knownNames().put(UUID.fromString(id), cache.getString(id));
        }

        ClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml in " + pluginPath);
            }
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(workDir, "plugins/" + description.getName()));
        server.print("[Server] Enabling " + description.getName() + " v" + description.getVersion());
        // Paper calls a plug-in's onLoad before onEnable, but this host never calls onLoad and
        // goes straight to onEnable.
        plugin.onEnable();
        running = true;
    }

    /** Disables the plug-in and waits for its file writes. */
    public void stop() throws Exception {
        running = false;
        plugin.onDisable();
        server.getScheduler().shutdown();
        YamlConfiguration cache = new YamlConfiguration();
        server.knownNames().forEach((id, name) -> cache.set(id.toString(), name));
        cache.save(userCache());
        reportBlockChanges();
        server.print("[Server] Stopped");
    }

    public boolean isRunning() {
        return running;
    }

    private File userCache() {
        return new File(workDir, "usercache.yml");
    }

    /** Runs that many server ticks at once. */
    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.getScheduler().tick();
            reportBlockChanges();
        }
    }

    /** Carries out one console line and returns what it printed. */
    public List<String> execute(String line) {
        int start = lines.size();
        try {
            run(line.trim());
        } catch (Exception exception) {
            server.print("[Server] " + line + ": " + exception);
        }
        reportBlockChanges();
        synchronized (lines) {
            return List.copyOf(lines.subList(start, lines.size()));
        }
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> join(words[1]);
            case "quit" -> quit(online(words[1]));
            case "op" -> online(words[1]).setOp(true);
            case "give" -> online(words[1]).getInventory().addItem(
                    new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                            words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "drops" -> {
                for (Item item : world.getEntitiesByClass(Item.class)) {
                    server.print("[Server] drop " + describe(item.getItemStack()) + " at " + where(item.getLocation()));
                }
            }
            case "wait" -> waitSeconds(Double.parseDouble(words[1]));
            case "stop" -> stop();
            default -> act(online(words[0]), line.substring(words[0].length()).trim(), words);
        }
    }

    private void act(Player player, String rest, String[] words) {
        if (rest.startsWith("/")) {
            command(player, rest);
            return;
        }
        InventoryView view = player.getOpenInventory();
        switch (words[1]) {
            case "click" -> {
                ClickType click = words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                click(player, view, Integer.parseInt(words[2]), click);
            }
            case "drag" -> drag(player, view, Arrays.stream(words, 2, words.length).map(Integer::valueOf)
                    .collect(Collectors.toCollection(TreeSet::new)));
            case "close" -> player.closeInventory();
            case "view" -> {
                requireView(view);
                show(player, "view \"" + plain(view.title()) + "\"");
                for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
                    ItemStack item = view.getItem(slot);
                    if (item != null) {
                        show(player, "slot " + slot + ": " + describe(item));
                    }
                }
            }
            case "inv" -> {
                for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
                    ItemStack item = player.getInventory().getItem(slot);
                    if (item != null) {
                        show(player, "inv " + slot + ": " + describe(item));
                    }
                }
                show(player, "cursor: " + describe(player.getItemOnCursor()));
            }
            case "tp" -> player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4])));
            case "attack", "shoot" -> {
                Player victim = online(words[2]);
                Entity damager = words[1].equals("attack") ? player : new Projectile(player.getLocation(), player);
                show(player, "* " + words[1] + "s " + victim.getName());
                fire(new EntityDamageByEntityEvent(damager, victim));
            }
            case "break" -> {
                Block block = block(words, 2);
                Material before = block.getType();
                if (fire(new BlockBreakEvent(block, player))) {
                    block.setType(Material.AIR);
                    show(player, "* broke " + before + " at " + where(block.getLocation()));
                } else {
                    show(player, "* breaking was cancelled");
                }
            }
            case "place" -> {
                Block block = block(words, 3);
                Material material = Material.valueOf(words[2].toUpperCase(Locale.ROOT));
                if (fire(new BlockPlaceEvent(block, player))) {
                    block.setType(material);
                    show(player, "* placed " + material + " at " + where(block.getLocation()));
                } else {
                    show(player, "* placing was cancelled");
                }
            }
            case "status" -> show(player, String.format(Locale.ROOT,
                    "at %s; level %d, exp %.2f, total experience %d; op %s; open %s", where(player.getLocation()),
                    player.getLevel(), player.getExp(), player.getTotalExperience(), player.isOp(),
                    view == null ? "nothing" : "\"" + plain(view.title()) + "\""));
            case "sidebar" -> sidebar(player);
            default -> throw new IllegalArgumentException("unknown action " + words[1]);
        }
    }

    private void join(String name) {
        if (server.getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // Offline-mode ids: the same name always gets the same id, across restarts too.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Every player joins at 0.5, 64, 0.5 in the single world with no saved position, while
        // Paper puts a returning player back where they left.
        Player player = new Player(id, name, new Location(world, 0.5, 64, 0.5));
        server.addPlayer(player);
        server.print("[Server] " + name + " joined");
        fire(new PlayerJoinEvent(player));
    }

    /** As in Paper, the quit event runs first, then the open view closes, then the player is gone. */
    private void quit(Player player) {
        fire(new PlayerQuitEvent(player));
        player.closeInventory();
        player.setOnline(false);
        server.removePlayer(player);
        server.print("[Server] " + player.getName() + " left");
    }

    private void command(Player player, String message) {
        if (!fire(new PlayerCommandPreprocessEvent(player, message))) {
            return;
        }
        String[] words = message.substring(1).split("\\s+");
        // Only this one plug-in's commands are looked up, after anything up to a colon is dropped
        // unchecked, so every other command, vanilla ones too, gets the unknown-command reply.
        String label = words[0].substring(words[0].indexOf(':') + 1).toLowerCase(Locale.ROOT);
        PluginCommand command = plugin.getCommand(label);
        if (command == null || command.getExecutor() == null) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // The executor is called directly, so the permission that plugin.yml names for the command
        // is never tested, unlike Bukkit's PluginCommand.execute; any permission refusal has to
        // come from the executor itself.
        if (!command.getExecutor().onCommand(player, command, label, args)) {
            player.sendMessage(command.getUsage().replace("<command>", label));
        }
    }

    /**
     * A click that no listener cancelled swaps the cursor with the clicked slot; a double click
     * instead collects matching stacks from every slot of the view onto the cursor.
     */
    private void click(Player player, InventoryView view, int rawSlot, ClickType click) {
        requireView(view);
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            throw new IllegalArgumentException("no raw slot " + rawSlot);
        }
        ItemStack cursor = player.getItemOnCursor();
        if (click == ClickType.DOUBLE_CLICK) {
            if (!cursor.getType().isAir() && fire(new InventoryClickEvent(view, rawSlot, click))
                    && player.getOpenInventory() == view) {
                for (int slot = 0; slot < view.countSlots() && cursor.getAmount() < cursor.getMaxStackSize(); slot++) {
                    ItemStack item = view.getItem(slot);
                    if (cursor.isSimilar(item)) {
                        int taken = Math.min(item.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                        cursor.setAmount(cursor.getAmount() + taken);
                        item.setAmount(item.getAmount() - taken);
                        view.setItem(slot, item.getAmount() > 0 ? item : null);
                    }
                }
                player.setItemOnCursor(cursor);
            }
            return;
        }
        // Every click type other than a double click swaps the whole cursor stack with the slot,
        // whereas in Minecraft a left click on a matching stack merges the two and a right click
        // places a single item.
        if (fire(new InventoryClickEvent(view, rawSlot, click)) && player.getOpenInventory() == view) {
            ItemStack clicked = view.getItem(rawSlot);
            view.setItem(rawSlot, player.getItemOnCursor().getType().isAir() ? null : player.getItemOnCursor());
            player.setItemOnCursor(clicked);
        }
    }

    /** A drag that no listener cancelled shares the cursor's stack evenly over the empty slots. */
    private void drag(Player player, InventoryView view, Set<Integer> rawSlots) {
        requireView(view);
        ItemStack cursor = player.getItemOnCursor();
        if (cursor.getType().isAir() || !fire(new InventoryDragEvent(view, rawSlots))) {
            return;
        }
        // The share is divided over every dragged slot, occupied ones too, and only empty slots
        // get it: 10 items over slots 0, 1 and 2 with slot 1 full put 3 in slots 0 and 2 and leave
        // 4 on the cursor, while Minecraft also adds to slots holding the same item.
        int share = cursor.getAmount() / rawSlots.size();
        for (int rawSlot : rawSlots) {
            if (share > 0 && view.getItem(rawSlot) == null) {
                ItemStack placed = cursor.clone();
                placed.setAmount(share);
                view.setItem(rawSlot, placed);
                cursor.setAmount(cursor.getAmount() - share);
            }
        }
        player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
    }

    private void sidebar(Player player) {
        Scoreboard scoreboard = player.getScoreboard();
        Objective objective = scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            show(player, "no sidebar");
            return;
        }
        show(player, "sidebar \"" + plain(objective.displayName()) + "\"");
        scoreboard.getEntries().stream()
                .sorted(Comparator.comparingInt((String entry) -> objective.getScore(entry).getScore()).reversed())
                .forEach(entry -> {
                    Team team = scoreboard.getEntryTeam(entry);
                    String visibleEntry = entry.replaceAll("§.", "");
                    show(player, "  " + (team == null ? visibleEntry
                            : plain(team.prefix()) + visibleEntry + plain(team.suffix())));
                });
    }

    /** Keeps ticking in real time, as a running server does, for that many seconds. */
    public void waitSeconds(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            tick(1);
            Thread.sleep(Math.min(TICK_MILLIS, Math.max(0L, end - System.currentTimeMillis())));
        }
    }

    /** Calls the event's listeners; true when it was not cancelled. */
    private boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        return !(event instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    private void reportBlockChanges() {
        for (Player player : server.getOnlinePlayers()) {
            String summary = player.takeBlockChanges();
            if (summary != null) {
                show(player, summary);
            }
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private static void requireView(InventoryView view) {
        if (view == null) {
            throw new IllegalStateException("no inventory is open");
        }
    }

    private void show(Player player, String line) {
        server.print("[" + player.getName() + "] " + line);
    }

    private static String where(Location location) {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", location.getX(), location.getY(), location.getZ());
    }

    private static String describe(ItemStack item) {
        if (item.getType().isAir()) {
            return "nothing";
        }
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            text.append(" \"").append(plain(item.getItemMeta().displayName())).append('"');
        }
        List<Component> lore = item.hasItemMeta() ? item.getItemMeta().lore() : null;
        if (lore != null) {
            text.append(" [").append(lore.stream().map(StandInServer::plain).collect(Collectors.joining(" | "))).append(']');
        }
        return text.toString();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
