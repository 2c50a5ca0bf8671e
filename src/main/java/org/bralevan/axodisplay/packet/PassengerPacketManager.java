package org.bralevan.axodisplay.packet;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bralevan.axodisplay.diagnostics.RuntimeDiagnostics;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Gestiona los datos del paquete ClientboundSetPassengersPacket.
 * 
 * Esta clase compone la lista de pasajeros del paquete para inyectar IDs virtuales
 * de Text Displays junto a los pasajeros reales.
 * 
 * Cada viewer conserva sus propios pasajeros externos por vehículo, de modo que los
 * displays virtuales se añaden sin borrar los pasajeros que ese cliente ya ve.
 *
 * Los paquetes generados por este gestor se recuerdan por instancia: al decorarlos
 * se recompone exactamente la composición con la que fueron creados.
 */
public final class PassengerPacketManager {
    /**
     * This array is shared and must never be written to.
     */
    private static final int[] NO_PASSENGERS = new int[0];

    private final PacketSender packetSender;
    private final Logger logger;
    private final RuntimeDiagnostics diagnostics;

    /**
     * Estado de pasajeros externos del viewer y vehículo (por-viewer).
     * Cada jugador tiene su propio mapa de pasajeros para preservar
     * la composición real que cada cliente ve en el vehículo.
     */
    private final Object stateLock = new Object();
    /**
     * Viewer to vehicle to the external passenger IDs last seen by that viewer, in packet order.
     */
    private final Map<UUID, Map<Integer, int[]>> externalPassengers = new HashMap<>();
    /**
     * playerVehicles, vehicleToPlayer and knownPlayerVehicles are updated together by
     * registerPlayer, forgetPlayer and clear.
     */
    private final Map<UUID, Integer> playerVehicles = new HashMap<>();
    private final Map<Integer, UUID> vehicleToPlayer = new HashMap<>();
    private final Set<Integer> knownPlayerVehicles = new HashSet<>();
    /**
     * Vehicle to display IDs ever mounted on it. These are cleared only when the vehicle is
     * forgotten or on clear().
     */
    private final Map<Integer, Set<Integer>> ownedEntityIds = new HashMap<>();

    /**
     * Salidas generadas por este gestor y todavía vivas. Se indexa por instancia y
     * no por contenido para que dos paquetes idénticos enviados a viewers distintos
     * no entren en colisión.
     */
    private final ReferenceQueue<Object> collectedPackets = new ReferenceQueue<>();
    private final Map<PacketReference, ManagedPacket> managedPackets = new HashMap<>();

    /**
     * Crea un gestor de paquetes de pasajeros con diagnósticos propios.
     *
     * @param packetSender sistema usado para enviar paquetes de red
     * @param logger logger del plugin
     */
    public PassengerPacketManager(PacketSender packetSender, Logger logger) {
        this(packetSender, logger, new RuntimeDiagnostics());
    }

    /**
     * Crea un gestor de paquetes de pasajeros.
     *
     * @param packetSender sistema usado para enviar paquetes de red
     * @param logger logger del plugin
     * @param diagnostics contadores operativos; si es {@code null} se crean unos propios
     */
    public PassengerPacketManager(PacketSender packetSender, Logger logger, RuntimeDiagnostics diagnostics) {
        this.packetSender = packetSender;
        this.logger = logger;
        // With no diagnostics given, recordPassengerPacket goes to a private instance.
        this.diagnostics = diagnostics == null ? new RuntimeDiagnostics() : diagnostics;
    }

    /**
     * Monta la proyección visual enviando un paquete de pasajeros a un jugador.
     *
     * @param viewer jugador que recibirá el paquete
     * @param target jugador objetivo cuya proyección se montará
     * @param display proyección activa del objetivo
     * @return {@code true} solo cuando el paquete fue enviado correctamente
     */
    public boolean mount(Player viewer, Player target, PlayerDisplay display) {
        if (viewer == null || !viewer.isOnline() || target == null || !target.isOnline() || display == null) return false;
        return mount(viewer, target.getEntityId(), getRealPassengerIds(target), display.getVisibleEntityIds());
    }

    /**
     * Monta displays virtuales sobre un vehículo sin pasajeros reales de respaldo.
     *
     * @param viewer jugador que recibirá el paquete
     * @param vehicleId entidad real usada como vehículo
     * @param passengerIds displays virtuales a montar
     * @return {@code true} solo cuando el paquete fue enviado correctamente
     */
    public boolean mount(Player viewer, int vehicleId, int[] passengerIds) {
        return mount(viewer, vehicleId, NO_PASSENGERS, passengerIds);
    }

    /**
     * Monta varios displays virtuales sobre un vehículo conservando los pasajeros
     * externos conocidos para el viewer.
     */
    public boolean mount(Player viewer, int vehicleId, int[] fallbackRealPassengerIds, int[] displayEntityIds) {
        // Entity IDs at or below zero are rejected, and null arrays are rejected rather than
        // treated as empty.
        if (viewer == null || !viewer.isOnline() || vehicleId <= 0 || fallbackRealPassengerIds == null || displayEntityIds == null) return false;

        Object packet = null;
        try {
            UUID viewerUuid = viewer.getUniqueId();
            int[] passengers = mergePassengers(viewerUuid, vehicleId, fallbackRealPassengerIds, displayEntityIds);
            packet = PacketUtils.createSetPassengersPacket(vehicleId, passengers);
            // The packet is registered before sending, so that decoratePassengers already
            // recognises it if it is decorated while being sent.
            rememberManagedPacket(viewerUuid, vehicleId, packet, fallbackRealPassengerIds, displayEntityIds);
            boolean sent = packetSender.send(viewer, packet);
            if (sent) diagnostics.recordPassengerPacket(viewerUuid, viewer.getName());
            else forgetManagedPacket(packet);
            return sent;
        } catch (Exception | LinkageError e) {
            // packet is still null if creation failed, and forgetManagedPacket ignores null.
            forgetManagedPacket(packet);
            if (logger != null) logger.fine("[AxoDisplay] Error al enviar montaje virtual: " + e.getMessage());
            return false;
        }
    }

    /**
     * Desmonta la proyección visual enviando los pasajeros sin displays virtuales.
     *
     * @param viewer jugador que recibirá el paquete
     * @param target jugador que debe quedar sin proyección montada
     * @return {@code true} solo cuando el paquete fue enviado correctamente
     */
    public boolean unmount(Player viewer, Player target) {
        if (viewer == null || !viewer.isOnline() || target == null) return false;
        // The target may be offline here. An invalid target contributes no real passengers, and
        // the viewer's snapshot is still used if one exists.
        return mount(viewer, target.getEntityId(), getRealPassengerIds(target), NO_PASSENGERS);
    }

    /**
     * Registra el vehículo activo de un jugador.
     *
     * Mantiene el mapeo jugador → vehículo; si el vehículo cambia, se olvida el anterior.
     *
     * @param playerUuid UUID del jugador
     * @param vehicleId ID de la entidad real usada como vehículo
     */
    public void registerPlayer(UUID playerUuid, int vehicleId) {
        if (playerUuid == null || vehicleId <= 0) return;

        synchronized (stateLock) {
            Integer previous = playerVehicles.put(playerUuid, vehicleId);
            // previous is unboxed, so this is a numeric comparison, not a reference comparison.
            if (previous != null && previous != vehicleId) {
                knownPlayerVehicles.remove(previous);
                vehicleToPlayer.remove(previous);
                // The old vehicle's snapshots, owned IDs and pending packets are dropped so they
                // cannot be applied to the new vehicle.
                forgetVehicleState(previous);
            }
            knownPlayerVehicles.add(vehicleId);
            vehicleToPlayer.put(vehicleId, playerUuid);
        }
    }

    /**
     * Obtiene el UUID del jugador dueño de un vehículo.
     * 
     * @param vehicleId ID de la entidad real usada como vehículo
     * @return UUID del jugador dueño, o {@code null} si no está registrado
     */
    public UUID getPlayerUuidByVehicle(int vehicleId) {
        synchronized (stateLock) {
            return vehicleToPlayer.get(vehicleId);
        }
    }

    /**
     * Indica si una entidad es vehículo de un jugador rastreado.
     *
     * @param vehicleId ID de la entidad inspeccionada
     * @return {@code true} si el vehículo pertenece al mapa de jugadores
     */
    public boolean isKnownPlayerVehicle(int vehicleId) {
        synchronized (stateLock) {
            return knownPlayerVehicles.contains(vehicleId);
        }
    }

    /**
     * Decora un paquete de pasajeros saliente con los displays visibles.
     *
     * @param viewerUuid Jugador que recibirá el paquete
     * @param vehicleId ID del vehículo
     * @param packet Paquete saliente, propio de este gestor o ajeno
     * @param passengerIds IDs reales según el paquete recibido
     * @return IDs reales tomados del paquete más los displays actualmente visibles
     */
    public int[] decoratePassengers(UUID viewerUuid, int vehicleId, Object packet, int[] passengerIds,
                                    int[] allDisplayEntityIds, int[] visibleDisplayEntityIds) {
        synchronized (stateLock) {
            pruneCollectedPackets();
            // The entry is removed before checking viewer and vehicle, so each own packet is
            // recomposed at most once. A mismatched or repeated packet falls through to the path
            // for foreign packets.
            ManagedPacket managed = managedPackets.remove(new PacketReference(packet));
            // Paquete creado por este gestor: se recompone con los IDs registrados al
            // montarlo, o solo con los displays visibles si fue invalidado después.
            if (managed != null && managed.viewerUuid().equals(viewerUuid) && managed.vehicleId() == vehicleId) {
                // An invalidated entry holds empty ID arrays, so only the known snapshot plus the
                // currently visible displays are sent, never the stale composition from mount
                // time.
                if (managed.invalidated()) return mergePassengers(viewerUuid, vehicleId, NO_PASSENGERS, visibleDisplayEntityIds);
                return mergePassengers(viewerUuid, vehicleId, managed.fallbackIds(), managed.displayIds());
            }

            // All display IDs are recorded as owned before filtering, so display IDs already in
            // the outgoing packet are not stored as external passengers.
            rememberOwnedIds(vehicleId, allDisplayEntityIds);
            Set<Integer> owned = ownedEntityIds.getOrDefault(vehicleId, Set.of());
            Set<Integer> external = new LinkedHashSet<>();
            if (passengerIds != null) {
                for (int id : passengerIds) if (!owned.contains(id)) external.add(id);
            }

            int[] snapshot = external.stream().mapToInt(Integer::intValue).toArray();
            // This replaces any earlier snapshot for this viewer and vehicle. Later mounts reuse
            // it instead of their fallback IDs.
            externalPassengers.computeIfAbsent(viewerUuid, ignored -> new HashMap<>())
                    .put(vehicleId, snapshot);
            return appendVirtualPassengers(snapshot, visibleDisplayEntityIds);
        }
    }

    /**
     * Fusiona los pasajeros externos conocidos del viewer con los displays virtuales.
     *
     * Si no hay snapshot de pasajeros externos para el viewer y vehículo, se usan
     * los pasajeros reales de respaldo.
     *
     * @param viewerUuid Jugador que recibirá la composición
     * @param vehicleId Entidad real que actúa como vehículo
     * @param fallbackRealPassengerIds Pasajeros reales a usar si no hay snapshot
     * @param displayEntityIds IDs de los displays virtuales a montar
     * @return El array de pasajeros fusionado y listo para enviar
     */
    public int[] mergePassengers(UUID viewerUuid, int vehicleId, int[] fallbackRealPassengerIds, int[] displayEntityIds) {
        synchronized (stateLock) {
            rememberOwnedIds(vehicleId, displayEntityIds);
            Map<Integer, int[]> viewerPassengers = externalPassengers.get(viewerUuid);
            int[] snapshot = viewerPassengers == null ? null : viewerPassengers.get(vehicleId);
            // A snapshot wins even when it is an empty array. With snapshot [] and fallback [4],
            // the result holds only the display IDs.
            return appendVirtualPassengers(snapshot == null ? fallbackRealPassengerIds : snapshot, displayEntityIds);
        }
    }

    void rememberManagedPacket(UUID viewerUuid, int vehicleId, Object packet, int[] fallbackIds, int[] displayIds) {
        synchronized (stateLock) {
            pruneCollectedPackets();
            rememberOwnedIds(vehicleId, displayIds);
            // La referencia débil sólo observa el ciclo de vida del paquete: no
            // impide que se recoja y se limpia al encolarse.
            managedPackets.put(new PacketReference(packet, collectedPackets),
                    new ManagedPacket(viewerUuid, vehicleId, fallbackIds.clone(), displayIds.clone(), false));
        }
    }

    private void forgetManagedPacket(Object packet) {
        if (packet == null) return;
        synchronized (stateLock) {
            pruneCollectedPackets();
            managedPackets.remove(new PacketReference(packet));
        }
    }

    /**
     * Elimina el estado asociado a un jugador como viewer e invalida sus paquetes pendientes.
     *
     * @param viewerUuid UUID del jugador
     */
    public void forgetViewer(UUID viewerUuid) {
        synchronized (stateLock) {
            externalPassengers.remove(viewerUuid);
            // Entries are invalidated rather than removed, so a packet still in flight is
            // recognised as own and rebuilt without the forgotten state.
            managedPackets.replaceAll((reference, managed) -> managed.viewerUuid().equals(viewerUuid)
                    ? managed.invalidate() : managed);
            pruneCollectedPackets();
        }
    }

    /**
     * Elimina el estado y las salidas pendientes relacionadas con un vehículo.
     *
     * @param vehicleId ID de la entidad vehículo
     */
    public void forgetVehicle(int vehicleId) {
        synchronized (stateLock) {
            forgetVehicleState(vehicleId);
        }
    }

    /**
     * Elimina el estado de un vehículo para un viewer concreto.
     *
     * @param viewerUuid UUID del jugador que recibirá el siguiente estado
     * @param vehicleId ID de la entidad vehículo
     */
    public void forgetVehicle(UUID viewerUuid, int vehicleId) {
        synchronized (stateLock) {
            Map<Integer, int[]> vehicles = externalPassengers.get(viewerUuid);
            if (vehicles != null) {
                vehicles.remove(vehicleId);
                if (vehicles.isEmpty()) externalPassengers.remove(viewerUuid);
            }
            managedPackets.replaceAll((reference, managed) -> managed.viewerUuid().equals(viewerUuid)
                    && managed.vehicleId() == vehicleId ? managed.invalidate() : managed);
            pruneCollectedPackets();
        }
    }

    /**
     * Elimina todo el estado volátil de un jugador, como viewer y como vehículo.
     *
     * @param playerUuid UUID del jugador
     */
    public void forgetPlayer(UUID playerUuid) {
        synchronized (stateLock) {
            // Calling forgetViewer here is fine because the monitor is reentrant.
            forgetViewer(playerUuid);
            Integer vehicleId = playerVehicles.remove(playerUuid);
            if (vehicleId != null) {
                knownPlayerVehicles.remove(vehicleId);
                vehicleToPlayer.remove(vehicleId);
                forgetVehicleState(vehicleId);
            }
        }
    }

    /**
     * Borra todo el estado del gestor.
     */
    public void clear() {
        synchronized (stateLock) {
            externalPassengers.clear();
            playerVehicles.clear();
            vehicleToPlayer.clear();
            knownPlayerVehicles.clear();
            ownedEntityIds.clear();
            managedPackets.clear();
            pruneCollectedPackets();
        }
    }

    /**
     * Callers must hold stateLock.
     */
    private void forgetVehicleState(int vehicleId) {
        externalPassengers.values().forEach(passengers -> passengers.remove(vehicleId));
        externalPassengers.values().removeIf(Map::isEmpty);
        ownedEntityIds.remove(vehicleId);
        // Pending packets for this vehicle are invalidated for every viewer, not just one.
        managedPackets.replaceAll((reference, managed) -> managed.vehicleId() == vehicleId
                ? managed.invalidate() : managed);
        pruneCollectedPackets();
    }

    private void rememberOwnedIds(int vehicleId, int[] displayEntityIds) {
        // Null or empty input creates no set for the vehicle.
        if (displayEntityIds == null || displayEntityIds.length == 0) return;
        Set<Integer> owned = ownedEntityIds.computeIfAbsent(vehicleId, ignored -> new HashSet<>());
        for (int id : displayEntityIds) owned.add(id);
    }

    /**
     * Callers must hold stateLock. This removes entries whose packets have been collected.
     */
    private void pruneCollectedPackets() {
        PacketReference reference;
        while ((reference = (PacketReference) collectedPackets.poll()) != null) {
            managedPackets.remove(reference);
        }
    }

    /**
     * Construye la lista de IDs de pasajeros de un jugador más un display virtual.
     * 
     * @param target Jugador sobre el cual se recuperan los pasajeros
     * @param displayEntityId ID del display a añadir
     * @return Un array primitivo con los pasajeros reales y el display
     */
    public int[] buildPassengerIds(Player target, int displayEntityId) {
        return buildPassengerIds(target, new int[] { displayEntityId });
    }

    /** Versión que añade varios displays a los pasajeros reales. */
    public int[] buildPassengerIds(Player target, int[] displayEntityIds) {
        return appendVirtualPassengers(getRealPassengerIds(target), displayEntityIds);
    }

    /**
     * Obtiene los IDs de los pasajeros reales válidos del jugador, sin duplicados.
     */
    public int[] getRealPassengerIds(Player target) {
        // A null or invalid target yields a new empty array.
        if (target == null || !target.isValid()) return new int[0];
        return target.getPassengers().stream()
                .filter(Entity::isValid)
                .mapToInt(Entity::getEntityId)
                .distinct()
                .toArray();
    }

    /**
     * Anexa un nuevo ID a una composición proporcionada.
     * 
     * @param passengerIds Composición de los pasajeros existentes a preservar
     * @param displayEntityId ID del Text Display a montar
     * @return Un nuevo array en el que se incluye el pasajero de display
     */
    public static int[] appendVirtualPassenger(int[] passengerIds, int displayEntityId) {
        return appendVirtualPassengers(passengerIds, new int[] { displayEntityId });
    }

    /**
     * Añade uno o varios pasajeros de display a una composición existente. El
     * orden inicial se conserva y se omiten IDs numéricos repetidos.
     *
     * @param passengerIds Composición sobre la cual se proyecta
     * @param displayEntityIds IDs de los displays a añadir
     * @return array sin duplicados que preserva el orden relativo de entrada
     */
    public static int[] appendVirtualPassengers(int[] passengerIds, int[] displayEntityIds) {
        Set<Integer> merged = new LinkedHashSet<>();
        if (passengerIds != null) for (int id : passengerIds) merged.add(id);
        if (displayEntityIds != null) for (int id : displayEntityIds) merged.add(id);
        // Order is first occurrence. For example, [5, 7] plus [7, 9] gives [5, 7, 9].
        return merged.stream().mapToInt(Integer::intValue).toArray();
    }

    private record ManagedPacket(UUID viewerUuid, int vehicleId, int[] fallbackIds,
                                int[] displayIds, boolean invalidated) {
        private ManagedPacket invalidate() {
            // Invalidation is idempotent and discards the stored IDs.
            return invalidated ? this : new ManagedPacket(viewerUuid, vehicleId,
                    NO_PASSENGERS, NO_PASSENGERS, true);
        }
    }

    private static final class PacketReference extends WeakReference<Object> {
        /**
         * The hash is taken at construction because get() returns null once the packet is
         * collected, and the map must still find the queued entry to remove it.
         */
        private final int identityHash;

        private PacketReference(Object packet) {
            super(packet);
            this.identityHash = System.identityHashCode(packet);
        }

        private PacketReference(Object packet, ReferenceQueue<Object> queue) {
            super(packet, queue);
            this.identityHash = System.identityHashCode(packet);
        }

        @Override
        public int hashCode() {
            return identityHash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PacketReference reference)) return false;
            // References compare by the identity of the packet they still hold, and a cleared
            // reference equals only itself. A lookup key therefore never matches an entry whose
            // packet was collected, while pruneCollectedPackets still removes that entry through
            // the same queued instance.
            return get() != null && get() == reference.get();
        }
    }
}
