/*
 * Turns tracked events, updates, acks, heartbeats and batches into sequenced, time-stamped request
 * entries, and records them in an event batcher and a custom data store. Public calls stamp a
 * request with a strictly increasing timestamp and hand it to the executor as a ProcessTask;
 * processRequest then gives it the next sequence number, applies the 1000-entry cap and stores it.
 * The constructor restores the sequence number, last timestamp, headers and pending count from the
 * persisted event buffer. handleUploadResponse removes uploaded entries, queues an entry that
 * describes the response, and recounts pending work. The counters are shared state guarded by
 * synchronized methods, and the stopped flag ends all further processing.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSyncManager {

	private final static String TAG = EventSyncManager.class.getSimpleName();

	// Encoded message strings, decoded once at class load.
	private static final String[] STRINGS;

	static {
		// Each entry is decoded once here, and the rest of the class reads the results by index as
		// log messages and report keys.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Set by scheduleRequest to whether the most recently scheduled request has type 14; sendBatch
	 * reads it.
	 */
	private boolean paused = false;

	/**
	 * True once stop() was called; requests submitted after that are ignored.
	 */
	private volatile boolean stopped = false;

	/**
	 * The sequence number as restored at construction, reported beside the current one whenever a
	 * sequence error is raised.
	 */
	private long baseSequence;
	/**
	 * The last sequence number handed out; nextSequence keeps the field equal to the newest
	 * request's number.
	 */
	private long sequenceNumber;
	/**
	 * The largest timestamp handed out so far; applySequence uses it to keep request timestamps
	 * strictly increasing.
	 */
	private long lastTimestamp;
	/**
	 * Entries believed to be stored. It rises by one per processed request, is recomputed after
	 * each upload, and is checked against the 1000 cap.
	 */
	private int pendingCount;
	/**
	 * Headers of the last recorded entry, which checkConsistency compares against the next one.
	 */
	private Map<String, Object> headers;
	private final Storage databaseProvider;
	private final AttributeStore attributeStore;
	private final CustomDataStore storage;
	private final Executor executor;
	final ConfigProvider configProvider;

	MethodProxy scheduler;

	private final EventBatcher batchManager;

	/**
	 * Released by signalReady or stop; start swaps in a fresh latch before queuing its task.
	 */
	CountDownLatch readyLatch = new CountDownLatch(1);

	/**
	 * Calculate the offset between System.currentTimeMillis and
	 * SystemClock.elapsedRealtime().
	 */
	private static final long clockOffset =
			System.currentTimeMillis() - SystemClock.elapsedRealtime();

	public EventSyncManager(Storage databaseProvider, AttributeStore attributeStore,
							CustomDataStore storage, DeferredDispatcher deferredDispatcher,
							ConfigProvider configProvider, EventBatcher batchManager, Executor executor) {
		this.databaseProvider = databaseProvider;
		this.attributeStore = attributeStore;
		this.storage = storage;
		this.sequenceNumber = 0;
		this.lastTimestamp = 0;
		this.pendingCount = 0;
		this.configProvider = configProvider;
		this.batchManager = batchManager;
		this.executor = executor;

		try {
			// If the method lookup fails, the error is logged and scheduler stays null.
			scheduler = new ProxyBuilder(this).addMethod(STRINGS[16], EventSyncManager.class.getDeclaredMethod("", RequestBuilder.class, Delivery.class)).build(configProvider.getWorker());
		} catch (NoSuchMethodException ex) {
			Logger.logErrorForced(TAG, STRINGS[18], ex);
		}

		EventBuffer events = databaseProvider.getDatabase().getBuffer();
		try {
			// The buffer's JSON and size are read before flush. When toJson returns null, the
			// counters stay at zero and headers stays null; the finally block clears the buffer
			// even after a JSON error.
			JSONObject oldEventStoreJson = events.toJson();
			int saveSize = events.size();
			events.flush();
			if (oldEventStoreJson != null) {
				sequenceNumber = RequestEntry.readSequence(oldEventStoreJson);
				lastTimestamp = RequestEntry.readTimestamp(oldEventStoreJson);
				headers = Collections.unmodifiableMap(new HashMap<String, Object>(RequestEntry.readHeaders(oldEventStoreJson)));
				pendingCount = saveSize;
			}
		} catch (JSONException e) {
			Logger.logErrorForced(TAG, STRINGS[17], e);
		} finally {
			events.clear();
		}
		// Captured after the restore so that later error reports can show how far numbering has
		// moved since startup.
		baseSequence = sequenceNumber;
		deferredDispatcher.attach(this);
	}

	public synchronized void stop() {
		// The latch is also released so that nothing waiting on it stays blocked after shutdown.
		this.stopped = true;
		batchManager.stopScheduler();
		readyLatch.countDown();
	}

	public void start() {
		readyLatch = new CountDownLatch(1);
		executor.execute(new StartTask(this));
	}

	public void signalReady() {
		readyLatch.countDown();
	}

	/**
	 * Returns quietly after stop. The error report fires only when the built entry carries a
	 * sequence above the last one handed out.
	 */
	final synchronized void processRequest(RequestBuilder<?, ?> request, Delivery transport) {
		if (stopped) {
			return;
		}

		configProvider.getWorker().checkRunning();

		nextSequence(request);

		RequestEntry metrics = request.build();
		int type = metrics.getType();

		if (sequenceNumber < metrics.sequence) {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put(STRINGS[25], STRINGS[19]);
			parameters.put(STRINGS[20], baseSequence);
			parameters.put(STRINGS[23], sequenceNumber);
			parameters.put(STRINGS[27], pendingCount);
			parameters.put(STRINGS[26], metrics.sequence);
			configProvider.getErrorReporter().report(ErrorCode.SEQUENCE_ERROR, parameters);
			Logger.logError(TAG, STRINGS[24] + parameters);
		}

		// At exactly 1000 pending, any request whose type is not 12 is replaced by a count entry.
		// For example, pendingCount 1000 stores the count entry and becomes 1001, so later
		// requests are dropped with a warning until an upload recount lowers it.
		if (pendingCount == 1000 && type != 12) {
			metrics = fetchRecords(pendingCount);
			if (BuildFlags.counter != 0) {
			}
		} else if (pendingCount > 1000) {
			Logger.logWarningForced(TAG, STRINGS[21]);
			return;
		}

		checkConsistency(metrics);

		batchManager.add(metrics);
		// A storage failure is only logged; the batch already holds the entry, and the count still
		// rises.
		try {
			this.storage.record(metrics.toJson());
		} catch (JSONException e) {
			Logger.logWarning(TAG, STRINGS[22], e);
		}
		pendingCount += 1;
		headers = metrics.getHeaders();

		// Flush batch immediately for immediate delivery
		if (transport == Delivery.IMMEDIATE) {
			// Immediate requests push the whole batch out, including any earlier batched entries.
			batchManager.flush();
		}
	}

	protected synchronized void scheduleRequest(final RequestBuilder<?, ?> request, final Delivery transport) {
		// The request is built here only to read its type; its sequence number is assigned later,
		// in processRequest.
		paused = request.build().getType() == 14;

		// Update report subscribers
		ReportSubscribers.publish(request);

		executor.execute(new ProcessTask(this, request, transport));
	}

	private synchronized void checkConsistency(RequestEntry metrics) {

		configProvider.getWorker().checkRunning();

		// A header mismatch is logged locally but does not stop the entry from being recorded.
		// Entries named by STRINGS[1] and the entry with sequence 1 are exempt.
		if (headers != null &&
				!ValueComparator.mapsEqual(metrics.getHeaders(), headers) &&
				!metrics.getName().equals(STRINGS[1]) &&
				metrics.sequence != 1){
			Logger.logErrorLocal(TAG, STRINGS[2]);
		}
	}

	protected synchronized void trackEvent(String name, EventSource source, Map<String, Object> tags) {
		// Events, acks, heartbeats and removals use immediate delivery so they flush the batch;
		// updates and flush requests stay batched.
		submit(EventRequest.create().withName(name).setSource(source).withParams(tags), Delivery.IMMEDIATE);
	}

	protected synchronized void trackUpdate(String name, Map<String, Object> updates) {
		submit(UpdateRequest.create().withName(name).withParams(updates), Delivery.BATCHED);
	}

	protected synchronized void sendAck(long sequence) {
		submit(AckRequest.create().setAckSequence(sequence), Delivery.IMMEDIATE);
	}

	protected synchronized void flushBatch() {
		submit(FlushRequest.create(), Delivery.BATCHED);
	}

	protected synchronized void sendHeartbeat() {
		submit(HeartbeatRequest.create(), Delivery.IMMEDIATE);
	}

	protected synchronized void removeEvents(int how, Set<Long> sequences) {
		submit(RemoveEventsRequest.create().setMode(how).setSequences(sequences), Delivery.IMMEDIATE);
	}

	/**
	 * Called from applySequence when the clock jumps back. With lastTimestamp 100000 and a new
	 * time of 30000, the entry covers 100001 to 30000 and lastTimestamp drops to 30000, so the
	 * caller's request is stamped 30001.
	 */
	private synchronized void recordTimestamps(long trackingTimestamp, long elapsedRealtime) {

		if (stopped) {
			return;
		}

		// Send a Timestamps request

		TimestampsBuilder request = TimestampsBuilder.create();

		long sequence = lastTimestamp + 1;
		request.setTimestamp(trackingTimestamp);
		lastTimestamp = trackingTimestamp;
		request.setElapsedRealtime(elapsedRealtime);
		request.setClockOffset(clockOffset);

		attachTimestamp(request);

		request.setStartTimestamp(sequence)
			.setEndTimestamp(trackingTimestamp);

		// Goes to scheduleRequest instead of submit because its times are already set here.
		scheduleRequest(request, Delivery.BATCHED);
	}

	/**
	 * Builds a count entry with the current time and its own next sequence number, so the sequence
	 * number of the request it replaces in processRequest is not used by any stored entry.
	 */
	private synchronized RequestEntry fetchRecords(int limit) {
		configProvider.getWorker().checkRunning();

		CountBuilder request = CountRequest.create();

		stamp(request);
		nextSequence(request);

		return request.withCount(limit).build();
	}

	private synchronized RequestEntry parseResponse(List<JSONObject> records, HttpURLConnection urlConnection) {

		configProvider.getWorker().checkRunning();

		long firstUnknownSequence = -1;
		try {
			// An empty list, or a sequence that cannot be read, leaves both bounds at -1.
			firstUnknownSequence = records.isEmpty() ? -1 : RequestEntry.readSequence(records.get(0));
		} catch (JSONException e) {
			Logger.logErrorForced(TAG, STRINGS[12], e);
		}

		long lastUnknownSequence = -1;
		try {
			lastUnknownSequence = records.isEmpty() ? -1 : RequestEntry.readSequence(records.get(records.size() - 1));
		} catch (JSONException e) {
			Logger.logErrorForced(TAG, STRINGS[5], e);
		}

		// Get the server's timestamp (in ms) from the response.
		long serverTimeMs = -1L;
		// The server time comes from the header named by STRINGS[10], parsed with the pattern in
		// STRINGS[8]; when the header is missing or unparseable, the time stays at -1.
		String timeString = urlConnection.getHeaderField(STRINGS[10]);
		if (timeString != null) {
			try {
				DateFormat dateFormat = new SimpleDateFormat(STRINGS[8]);
				serverTimeMs = dateFormat.parse(timeString).getTime();
			} catch (ParseException e) {
				Logger.logInfo(TAG, STRINGS[14] + timeString, e);
				if (BuildFlags.counter != 0) {
					Logger.logInfo(TAG, STRINGS[15]);
				}
			}
		} else {
			Logger.logInfo(TAG, STRINGS[15]);
		}

		UnknownSequenceBuilder request = UnknownSequenceBuilder.create();
		stamp(request);
		nextSequence(request);
		RequestEntry metrics = request
			.setServerTime(serverTimeMs)
			.setFirstSequence(firstUnknownSequence)
			.setLastSequence(lastUnknownSequence)
			.build();

		// Raises a sequence error when an uploaded entry's number is at or above the number just
		// given to this response entry.
		if (lastUnknownSequence >= metrics.sequence) {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put(STRINGS[13], STRINGS[4]);
			parameters.put(STRINGS[3], baseSequence);
			parameters.put(STRINGS[7], sequenceNumber);
			parameters.put(STRINGS[6], pendingCount);
			parameters.put(STRINGS[11], metrics.sequence);
			configProvider.getErrorReporter().report(ErrorCode.SEQUENCE_ERROR, parameters);
			Logger.logError(TAG, STRINGS[9] + parameters);
		}

		return metrics;
	}

	/**
	 * Submits an acknowledgement for the given sequence numbers.
	 * @param acks A set of event sequence numbers.
	 */
	protected synchronized void ackEvents(Set<Long> acks) {
		submit(AckEventsRequest.create().setSequences(acks).setAttributeSnapshot(attributeStore.snapshot(PropertyBag.newFilter())), Delivery.IMMEDIATE);
	}

	protected synchronized void sendBatch(List<PathSegment> batch) {
		// While paused, the batch is dropped after a debug log unless BuildFlags.counter is
		// nonzero.
		if (paused) {
			Logger.logDebug(TAG, STRINGS[0]);
			if (BuildFlags.counter == 0) {
				return;
			}
		}
		submit(BatchRequest.create().withItems(batch), Delivery.BATCHED);
	}

	protected synchronized void onBatchSent(List<PathSegment> batch) {

	}

	/**
	 * Submit an API request object for delivery.
	 */
	protected synchronized void submit(RequestBuilder<?, ?> request, Delivery transport) {
		// Checked before stamping so that a stopped manager does not advance lastTimestamp.
		if (stopped) {
			return;
		}

		stamp(request);
		scheduleRequest(request, transport);
	}

	/**
	 * Submit a request using the times already stored in it.
	 */
	protected synchronized void submitTimed(RequestBuilder<?, ?> request, Delivery transport) {
		if (stopped) {
			return;
		}
		// Reuses the request's stored times, but applySequence may still raise the timestamp to
		// lastTimestamp + 1.
		stampWithTimes(request, request.getTimestamp(), request.getElapsedRealtime());
		scheduleRequest(request, transport);
	}

	/**
	 * Mark the request with the current time.
	 */
	private synchronized void stamp(RequestBuilder<?, ?> request) {
		long timestamp = System.currentTimeMillis();
		long elapsedRealtime = SystemClock.elapsedRealtime();
		stampWithTimes(request, timestamp, elapsedRealtime);
	}

	private synchronized void stampWithTimes(RequestBuilder<?, ?> request, long timestamp, long elapsedRealtime) {

		applySequence(request, timestamp, elapsedRealtime);

		attachTimestamp(request);
	}

	private synchronized void applySequence(RequestBuilder<?, ?> request, long timestamp, long elapsedRealtime) {

		// A clock that went back by a minute or more gets a Timestamps request first.
		if (timestamp <= lastTimestamp - 60000L) {
			recordTimestamps(timestamp, elapsedRealtime);
		}

		// The raw clock reading is kept as client time even when the timestamp below is adjusted.
		request.setClientTime(timestamp);

		// Assign a monotonically increasing time stamp.
		if (timestamp > this.lastTimestamp) {
			request.setTimestamp(timestamp);
			this.lastTimestamp = timestamp;
			if (BuildFlags.counter != 0) {
				request.setTimestamp(this.lastTimestamp + 1);
				this.lastTimestamp += 1;
			}
		} else {
			// A clock that stalls or moves back by less than a minute still advances by one:
			// lastTimestamp 5000 with a reading of 4990 stamps 5001.
			request.setTimestamp(this.lastTimestamp + 1);
			this.lastTimestamp += 1;
		}

		request.setElapsedRealtime(elapsedRealtime);
		request.setClockOffset(clockOffset);
	}

	private synchronized void attachTimestamp(RequestBuilder<?, ?> request) {
		request.setAttributeSnapshot(attributeStore.snapshot(PropertyBag.newFilter()));
	}

	private synchronized void nextSequence(RequestBuilder<?, ?> request) {
		// For example, sequenceNumber 41 gives the request 42 and leaves the field at 42.
		request.setSequence(this.sequenceNumber + 1);
		this.sequenceNumber += 1;
	}

	protected synchronized List<JSONObject> loadPending() {
		configProvider.getWorker().checkRunning();
		// Flushing the batch first puts entries still in memory into the database before the
		// buffer is read.
		batchManager.flush();
		EventBuffer events = databaseProvider.getDatabase().getBuffer();
		List<JSONObject> requests = new ArrayList<JSONObject>();
		try {
			requests = events.getEvents();
			events.flush();
		} finally {
			events.clear();
		}
		return requests;
	}

	protected synchronized boolean hasPending() {
		// Returns false instead of throwing when the worker is not running; getPendingCount would
		// throw in that case through checkRunning.
		if (!configProvider.getWorker().isRunning()) {
			return false;
		}
		return getPendingCount() != 0;
	}

	protected synchronized int getPendingCount() {
		configProvider.getWorker().checkRunning();
		EventBuffer events = databaseProvider.getDatabase().getBuffer();
		int size;
		try {
			size = events.size();
			events.flush();
		} finally {
			events.clear();
		}
		// Counts stored entries plus those still waiting in the batcher.
		return size + batchManager.size();
	}

	protected synchronized void handleUploadResponse(List<JSONObject> uploadEvents, HttpURLConnection urlConnection) {
		int counter = BuildFlags.counter;
		configProvider.getWorker().checkRunning();
		RequestEntry metrics = parseResponse(uploadEvents, urlConnection);
		boolean cleared = false;
		EventSink events = databaseProvider.getDatabase().getSink();
		try {
			events.removeAll(uploadEvents);

			// Stored and uploaded entries together should equal pendingCount. For example, 6
			// remaining plus 4 uploaded matches a pendingCount of 10; any other total is logged
			// locally.
			int dbSize = events.count() + batchManager.size();
			if (dbSize + uploadEvents.size() != pendingCount) {
				Logger.logErrorLocal(TAG, STRINGS[29] + dbSize + STRINGS[28] + uploadEvents.size() + STRINGS[30] + pendingCount);
			}
			// At exactly 1000, a count entry replaces the response entry; above 1000, no entry is
			// queued.
			if (dbSize == 1000) {
				metrics = fetchRecords(dbSize);
				if (counter != 0) {
				}
			} else if (dbSize > 1000) {
				metrics = null;
			}

			if (metrics != null) {
				checkConsistency(metrics);
				batchManager.add(metrics);
				// Store new headers for checkConsistency
				headers = metrics.getHeaders();
			}

			// The batch is written into the same sink before markSuccessful. The batcher is
			// cleared only when that point is reached, and pendingCount is recounted in every
			// case.
			batchManager.flushTo(events);

			events.markSuccessful();
			cleared = true;
		} finally {
			events.close();
			if (cleared) {
				batchManager.clear();
			}

			pendingCount = getPendingCount();
		}

		if (Logger.strictMode) {
			// Under strict mode, each handled response raises BuildFlags.counter, which changes
			// the timestamp step in applySequence and the paused check in sendBatch.
			counter++;
			BuildFlags.counter = counter;
		}
	}

	// Reverses the XOR encoding of embedded string literals.
	private static String decode(String encoded) {
		// Same position-cycled XOR over five keys as in BaseJsonRecord, but with this class's own
		// key values; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 106;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 121;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
