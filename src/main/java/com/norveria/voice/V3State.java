/*
 * Validates JSON voice-state messages from a server and keeps the accepted rooms per channel, the
 * other peers, this client's lease and prefix, and a cache of crypto codecs. apply() runs every
 * check before it changes any field, so a rejected message leaves the state as it was. It then
 * builds the next rooms and peers, reports peers whose earlier state lapsed to the forget
 * callback, evicts stale codecs and swaps the new maps in. seal() and open() build or reuse codecs
 * from that accepted state, and return null once the deadline passes or the state is closed. The
 * methods that touch this shared state are synchronized on the instance.
 */
package com.norveria.voice;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class V3State implements AutoCloseable {
  /**
   * The array index is the channel number: world is 0 and private is 3. apply() requires channel
   * 0, and the roster tests bit 1 << channel of the speakable mask.
   */
  static final String[] NAMES = { "world", "party", "guild", "private" };
  private Map<Integer, Room> rooms = new HashMap<>();
  private Map<Long, Peer> peers = new HashMap<>();
  private final Map<String, V3Crypto> codecs = new HashMap<>();
  private String lease = "";
  private String prefix = "";
  /**
   * Holds the last accepted server revision, starting at 0; each new state must carry a strictly
   * greater one.
   */
  private long serverRevision;
  private boolean closed;
  private int x;
  private int y;
  JSONObject roster = new JSONObject();
  long expires;
  /**
   * This local counter is separate from serverRevision and only moves when rooms or this client's
   * lease rotate, or on close().
   */
  long revision;
  long configRevision;

  final String world;
  final String boot;
  final String session;
  final long self;

  private final int worldByte;
  /**
   * Called with a peer id whenever that peer's earlier lease, transmit channel or channel set no
   * longer holds.
   */
  private final LongConsumer forget;

  V3State(String world, long self, String boot, String session, LongConsumer forget) {
    this.world = world;
    // The value is a 1-based index: "legendary" gives 2, and an unknown world gives -1 + 1 = 0,
    // which the next check rejects.
    this.worldByte = Arrays.asList("golden", "legendary", "nostalrius").indexOf(world) + 1;
    require(worldByte > 0 && self > 0 && self <= 0xffffffffL && hex(boot, 32) && hex(session, 32));
    this.self = self;
    this.boot = boot;
    this.session = session;
    this.forget = forget;
  }

  static void require(boolean value) {
    if (!value) throw new IllegalArgumentException("invalid V3 state");
  }

  static boolean hex(String value, int length) {
    // Only lowercase digits pass, so "ABCD" fails even though it is hex.
    return value != null && value.length() == length && value.matches("[a-f0-9]+");
  }

  /**
   * A value that is not an Integer or Long instance, such as a string or fractional value, fails
   * just like an out-of-range number.
   */
  static long integer(JSONObject object, String name, long min, long max) throws Exception {
    Object value = object.get(name);
    require(value instanceof Integer || value instanceof Long);
    long number = ((Number) value).longValue();
    require(number >= min && number <= max);
    return number;
  }

  /**
   * The caller must pass even-length hex. Each pair is parsed in base 16 and cast, so "ff0a"
   * becomes {-1, 10}.
   */
  static byte[] bytes(String value) {
    byte[] output = new byte[value.length() / 2];
    for (int index = 0; index < output.length; index++) {
      output[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
    }
    return output;
  }

  /**
   * JSON null maps to -1, meaning no channel, which tx and speaking use.
   */
  private static int channel(Object value) {
    if (value == JSONObject.NULL) return -1;
    require(value instanceof String);
    int index = Arrays.asList(NAMES).indexOf(value);
    require(index >= 0);
    return index;
  }

  /**
   * A null entry yields -1 and fails. Duplicates fail on add, so ["party","party"] is rejected.
   */
  private static Set<Integer> channels(JSONArray array) throws Exception {
    require(array.length() <= 4);
    Set<Integer> output = new HashSet<>();
    for (int index = 0; index < array.length(); index++) {
      int channel = channel(array.get(index));
      require(channel >= 0 && output.add(channel));
    }
    return output;
  }

  /**
   * Bit n of speakableMask lets channel n into the roster; the returned ack echoes the committed
   * lease and server revision.
   */
  synchronized JSONObject apply(String text, int speakableMask) throws Exception {
    JSONObject state = V3Json.parse(text);
    require(!closed);
    require(state.getString("t").equals("state") && integer(state, "v", 3, 3) == 3);
    require(state.getString("worldId").equals(world) && state.getString("boot").equals(boot));
    require(state.getString("session").equals(session) && integer(state, "sender", 1, 0xffffffffL) == self);
    String nextLease = state.getString("lease");
    String nextPrefix = state.getString("prefix");
    // 9007199254740991 is the largest integer a double holds exactly.
    long nextRevision = integer(state, "revision", 1, 9007199254740991L);
    long nextConfiguration = integer(state, "configRevision", 0, 9007199254740991L);
    long expiresInMs = integer(state, "expiresInMs", 1, 60000);
    int nextX = (int) integer(state, "x", 0, 65535);
    int nextY = (int) integer(state, "y", 0, 65535);
    // The value is range-checked only and then discarded.
    integer(state, "z", 0, 15);
    require(hex(nextLease, 32) && hex(nextPrefix, 16));
    require(nextRevision > serverRevision && nextConfiguration >= configRevision);
    // The first accepted state fixes the lease and prefix; later states must repeat them exactly.
    require(lease.isEmpty() || (lease.equals(nextLease) && prefix.equals(nextPrefix)));

    Map<Integer, Room> nextRooms = new HashMap<>();
    Set<String> roomIds = new HashSet<>();
    JSONObject incomingRooms = state.getJSONObject("rooms");
    for (Iterator<String> names = incomingRooms.keys(); names.hasNext();) {
      String name = names.next();
      int channel = channel(name);
      Room room = new Room(incomingRooms.getJSONObject(name));
      // A room id may appear on only one channel.
      require(roomIds.add(room.id));
      Room old = rooms.get(channel);
      // For the same room on the same channel, the epoch never goes back, and the secret changes
      // exactly when the epoch does: epoch 4 to 4 with a new secret fails, and 4 to 5 with the old
      // secret fails.
      if (old != null && old.id.equals(room.id)) {
        require(room.epoch >= old.epoch);
        require(room.epoch != old.epoch || room.secret.equals(old.secret));
        require(room.epoch == old.epoch || !room.secret.equals(old.secret));
      }
      nextRooms.put(channel, room);
    }

    // A delta needs both keys, an earlier accepted state, and a base equal to the last server
    // revision.
    boolean delta = state.has("peersBaseRevision");
    require(delta == state.has("peerRemovals"));
    if (delta) {
      require(!lease.isEmpty() && integer(state, "peersBaseRevision", 1, 9007199254740991L) == serverRevision);
    }
    require(nextRooms.containsKey(0));
    JSONArray incomingPeers = state.getJSONArray("peers");
    require(incomingPeers.length() <= 400);
    // A delta starts from a copy of the current peers, while a full state starts empty.
    Map<Long, Peer> nextPeers = delta ? new HashMap<>(peers) : new HashMap<>();
    Set<Long> removals = new HashSet<>();
    Set<Long> seen = new HashSet<>();
    if (delta) {
      JSONArray removed = state.getJSONArray("peerRemovals");
      require(removed.length() <= 400);
      for (int index = 0; index < removed.length(); index++) {
        Object value = removed.get(index);
        require(value instanceof Integer || value instanceof Long);
        long sender = ((Number) value).longValue();
        require(sender > 0 && sender <= 0xffffffffL && sender != self && removals.add(sender));
        // Each removal must name a peer that is currently known.
        require(nextPeers.remove(sender) != null);
      }
    }
    for (int index = 0; index < incomingPeers.length(); index++) {
      Peer peer = new Peer(incomingPeers.getJSONObject(index));
      // A peer may not be self, be listed twice, or be both removed and updated in one message.
      require(peer.id != self && seen.add(peer.id) && !removals.contains(peer.id));
      require(!peer.channels.isEmpty() && nextRooms.keySet().containsAll(peer.channels));
      Peer old = peers.get(peer.id);
      // A peer that keeps its lease must keep its prefix.
      if (old != null && old.lease.equals(peer.lease)) require(old.prefix.equals(peer.prefix));
      nextPeers.put(peer.id, peer);
    }
    require(nextPeers.size() <= 400);
    Set<String> leases = new HashSet<>();
    leases.add(nextLease);
    // Leases must be unique across self and every peer. Channels are checked again because peers
    // carried over by a delta may name a room that was dropped.
    for (Peer peer : nextPeers.values()) {
      require(leases.add(peer.lease) && nextRooms.keySet().containsAll(peer.channels));
    }

    // Rotation means this client's lease changed, the room count changed, or any room's id, epoch
    // or secret changed, for example an epoch bump on one channel.
    boolean rotated = !lease.equals(nextLease) || rooms.size() != nextRooms.size();
    for (Map.Entry<Integer, Room> entry : nextRooms.entrySet()) {
      rotated |= !entry.getValue().same(rooms.get(entry.getKey()));
    }
    if (rotated) revision++;

    // On rotation every old peer is forgotten; otherwise only those that left or changed lease,
    // transmit channel or channel set are. New peers are not reported.
    for (Peer peer : peers.values()) {
      Peer next = nextPeers.get(peer.id);
      if (rotated || next == null || !peer.lease.equals(next.lease)
          || peer.tx != next.tx || !peer.channels.equals(next.channels)) {
        forget.accept(peer.id);
      }
    }
    // The trailing "/" stops epoch 3 matching a key for epoch 31. Codecs for any
    // channel/room/epoch, or any sender/lease/prefix of a peer that left, no longer current are
    // closed and dropped.
    Set<String> senders = new HashSet<>();
    senders.add(self + "/" + nextLease + "/" + nextPrefix);
    for (Peer peer : nextPeers.values()) senders.add(peer.id + "/" + peer.lease + "/" + peer.prefix);
    Set<String> epochs = new HashSet<>();
    for (Map.Entry<Integer, Room> entry : nextRooms.entrySet()) {
      epochs.add(entry.getKey() + "/" + entry.getValue().id + "/" + entry.getValue().epoch + "/");
    }
    // A codec survives only if its key starts with a current epoch prefix and the rest equals a
    // current sender string.
    for (Iterator<Map.Entry<String, V3Crypto>> iterator = codecs.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, V3Crypto> entry = iterator.next();
      boolean current = false;
      for (String epoch : epochs) {
        current |= entry.getKey().startsWith(epoch) && senders.contains(entry.getKey().substring(epoch.length()));
      }
      if (!current) {
        entry.getValue().close();
        iterator.remove();
      }
    }

    // No check can fail past this point, so the new state is committed as a whole.
    rooms = nextRooms;
    peers = nextPeers;
    lease = nextLease;
    prefix = nextPrefix;
    serverRevision = nextRevision;
    configRevision = nextConfiguration;
    x = nextX;
    y = nextY;
    // 0 means no deadline yet. Each accepted state sets the deadline afresh from its expiresInMs.
    expires = SystemClock.elapsedRealtime() + expiresInMs;
    // Each peer gets one entry per channel it is on that the mask allows and on which it receives
    // or transmits. "m" is 0 where it transmits, and "s" is 1 where it is speaking.
    JSONArray roster = new JSONArray();
    for (Peer peer : peers.values()) {
      for (int channel : peer.channels) {
        if ((speakableMask & (1 << channel)) == 0) continue;
        if (!peer.rx.contains(channel) && peer.tx != channel) continue;
        roster.put(new JSONObject()
          .put("id", peer.id).put("n", peer.name).put("c", channel)
          .put("s", peer.speaking == channel ? 1 : 0)
          .put("m", peer.tx == channel ? 0 : 1));
      }
    }
    this.roster = new JSONObject().put("peers", roster);
    return new JSONObject().put("t", "ack").put("lease", lease).put("revision", serverRevision);
  }

  private V3Crypto codec(int channel, Room room, long sender, String lease, String prefix)
      throws GeneralSecurityException {
    // The key is the channel/room/epoch/ prefix and the sender/lease/prefix that apply() uses to
    // evict codecs.
    String key = channel + "/" + room.id + "/" + room.epoch + "/" + sender + "/" + lease + "/" + prefix;
    V3Crypto codec = codecs.get(key);
    if (codec == null) {
      // When 4096 codecs are cached, a new key throws IllegalArgumentException rather than growing
      // the cache.
      require(codecs.size() < 4096);
      codec = new V3Crypto(worldByte, channel, bytes(room.id), bytes(lease), room.epoch,
          sender, bytes(prefix), bytes(room.secret));
      codecs.put(key, codec);
    }
    return codec;
  }

  synchronized byte[] seal(int channel, byte[] opus) throws GeneralSecurityException {
    Room room = rooms.get(channel);
    // Before the first apply(), expires is 0 and the lease is empty, so sealing returns null.
    if (closed || lease.isEmpty() || SystemClock.elapsedRealtime() >= expires || room == null) {
      return null;
    }
    return codec(channel, room, self, lease, prefix).seal(opus);
  }

  synchronized VoiceWire.Incoming open(byte[] datagram) throws GeneralSecurityException {
    // Datagrams shorter than 73 or longer than 472 bytes are dropped without decryption.
    if (closed || SystemClock.elapsedRealtime() >= expires || datagram.length < 73 || datagram.length > 472) {
      return null;
    }
    // Header: sender id at byte 40, channel at byte 52
    ByteBuffer source = ByteBuffer.wrap(datagram).order(ByteOrder.LITTLE_ENDIAN);
    long sender = source.getLong(40);
    int channel = datagram[52] & 0xff;
    Peer peer = peers.get(sender);
    Room room = rooms.get(channel);
    // The sender must fit in 32 bits, be a known peer and be subscribed to a channel that has a
    // room.
    if (sender < 1 || sender > 0xffffffffL || peer == null || room == null
        || !peer.channels.contains(channel)) {
      return null;
    }
    byte[] opus = codec(channel, room, sender, peer.lease, peer.prefix).open(datagram);
    // The low 16 bits of the int at offset 48 are passed on. Position is relative to this client
    // on channel 0 only: a peer at x 105 against an own x of 100 gives 5.
    return new VoiceWire.Incoming(channel, sender, source.getInt(48) & 0xffff,
        channel == 0 ? peer.x - x : 0, channel == 0 ? peer.y - y : 0, opus);
  }

  @Override
  public synchronized void close() {
    // Repeated calls do nothing.
    if (closed) return;
    closed = true;
    revision++;
    for (V3Crypto codec : codecs.values()) codec.close();
    codecs.clear();
    for (long sender : peers.keySet()) forget.accept(sender);
    peers.clear();
    rooms.clear();
  }

  private static final class Room {
    final String id;
    final String secret;
    final long epoch;

    Room(JSONObject object) throws Exception {
      id = object.getString("room");
      secret = object.getString("secret");
      epoch = integer(object, "epoch", 1, 0xffffffffL);
      require(hex(id, 32) && hex(secret, 64));
    }

    /**
     * A null argument counts as different, so a newly added channel marks rotation.
     */
    boolean same(Room other) {
      return other != null && id.equals(other.id) && epoch == other.epoch && secret.equals(other.secret);
    }
  }

  private static final class Peer {
    final long id;
    final String lease;
    final String prefix;
    final String name;
    final Set<Integer> channels;
    final Set<Integer> rx;
    final int tx;
    final int speaking;
    final int x;
    final int y;
    final int z;

    Peer(JSONObject object) throws Exception {
      id = integer(object, "sender", 1, 0xffffffffL);
      lease = object.getString("lease");
      prefix = object.getString("prefix");
      name = object.getString("name");
      require(hex(lease, 32) && hex(prefix, 16));
      // The name must be 1 to 64 UTF-8 bytes, so "é" counts as 2. The (?s) flag lets ".*" span
      // newlines, so a control character anywhere is caught.
      require(name.getBytes(StandardCharsets.UTF_8).length >= 1);
      require(name.getBytes(StandardCharsets.UTF_8).length <= 64);
      require(!name.matches("(?s).*[\\x00-\\x1f\\x7f].*"));
      channels = channels(object.getJSONArray("channels"));
      rx = channels(object.getJSONArray("rx"));
      // A null tx or speaking value becomes -1.
      tx = channel(object.get("tx"));
      speaking = channel(object.get("speaking"));
      x = (int) integer(object, "x", 0, 65535);
      y = (int) integer(object, "y", 0, 65535);
      z = (int) integer(object, "z", 0, 15);
    }
  }
}
