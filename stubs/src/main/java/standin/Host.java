// Stand-in of the host: what the server and the client share, the mod loader, the tick loop and
// the console reader.
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Host {
    static final Logger LOGGER = LoggerFactory.getLogger("Host");
    /** Work for the tick thread: received frames, console lines, enqueued payload work. */
    static final BlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<>();

    private Host() {
    }

    /**
     * Loads every jar in mods/: constructs each @Mod class with its own bus while it is the active
     * container, registers each @EventBusSubscriber class, then posts RegisterPayloadHandlersEvent.
     */
    static void loadMods() throws Exception {
        File[] jars = new File("mods").listFiles((dir, name) -> name.endsWith(".jar"));
        List<URL> urls = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            urls.add(jar.toURI().toURL());
        }
        URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), Host.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        List<Class<?>> classes = new ArrayList<>();
        for (URL url : urls) {
            try (JarFile jar = new JarFile(new File(url.toURI()))) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                        try {
                            classes.add(Class.forName(name.replace('/', '.').replace(".class", ""), false, loader));
                        } catch (Throwable e) {
                            LOGGER.debug("Skipping class {}", name, e);
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.debug("Not a jar: {}", url);
            }
        }
        // Mods are found by @Mod annotations alone, in jar entry order, without the mods.toml
        // metadata or dependency ordering that FML uses.
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null) {
                continue;
            }
            // Only a constructor taking IEventBus, or none, is tried, whereas NeoForge can also
            // pass a ModContainer and the Dist.
            ModContainer container = new ModContainer(BusBuilder.builder().build());
            containers.put(mod.value(), container);
            ModLoadingContext.get().setActiveContainer(container);
            try {
                type.getConstructor(IEventBus.class).newInstance(container.getEventBus());
            } catch (NoSuchMethodException e) {
                type.getConstructor().newInstance();
            }
            LOGGER.info("Loaded mod {}", mod.value());
        }
        ModLoadingContext.get().setActiveContainer(null);
        for (Class<?> type : classes) {
            // The dist set on @EventBusSubscriber is ignored here, so client-only subscribers are
            // registered on the server too, unlike NeoForge.
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null) {
                ModContainer container = containers.get(subscriber.modid());
                boolean modBus = subscriber.bus() == EventBusSubscriber.Bus.MOD && container != null;
                (modBus ? container.getEventBus() : NeoForge.EVENT_BUS).register(type);
            }
        }
        // RegisterPayloadHandlersEvent is the only lifecycle event posted; no FMLCommonSetupEvent
        // or side setup events follow construction.
        containers.values().forEach(container -> container.getEventBus().post(new RegisterPayloadHandlersEvent()));
    }

    /** The offline-mode profile of a player name. */
    static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** A payload context whose work runs on the tick thread. */
    static IPayloadContext context(Player player) {
        return new IPayloadContext() {
            @Override
            public void enqueueWork(Runnable task) {
                TASKS.add(task);
            }

            @Override
            public Player player() {
                return player;
            }
        };
    }

    /** Reads console lines on a thread of their own. */
    static void readConsole(Consumer<String> onLine) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    onLine.accept(line);
                }
            } catch (IOException e) {
                LOGGER.error("Console closed", e);
            }
        }, "Console");
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs 20 ticks a second: first the queued work, then the tick itself. */
    static void tickLoop(Runnable tick) throws InterruptedException {
        while (true) {
            long start = System.nanoTime();
            for (Runnable task = TASKS.poll(); task != null; task = TASKS.poll()) {
                runSafely(task);
            }
            runSafely(tick);
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            LOGGER.error("Error on the tick thread", e);
        }
    }
}
