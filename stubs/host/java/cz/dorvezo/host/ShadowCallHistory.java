package cz.dorvezo.host;

import cz.dorvezo.libsoftphone2.CallHistory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone2.CallHistory}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. The engine keeps a record of each finished call (left by the calls' stand-in
 * through {@link #add}) in the data folder, newest first, and counts each change in a version.
 */
@Implements(cz.dorvezo.libsoftphone2.CallHistory.class)
public class ShadowCallHistory
{
	private static final String FILE = "history.properties";

	/** The records, newest first. */
	private static final List<CallHistory.Record> sRecords = new ArrayList<CallHistory.Record>();
	/** Records added or changed since the last fetch of records. */
	private static final List<CallHistory.Record> sChanged = new ArrayList<CallHistory.Record>();
	private static long sVersion;
	private static long sNextId = 1;

	/** Leaves the record of a finished call in the history; it gets the next id, which is returned. */
	public static long add(CallHistory.Record record)
	{
		record.id = sNextId++;
		sRecords.add(0, record);
		sChanged.add(0, record);
		changed();
		return record.id;
	}

	/** Reads the records kept in the data folder (engine init). */
	static void load()
	{
		Properties p = Engine.load(FILE);
		sRecords.clear();
		sChanged.clear();
		sNextId = Long.parseLong(p.getProperty("next", "1"));
		for (long id = sNextId - 1; id > 0; id--)
		{
			String k = id + ".";
			if (p.getProperty(k + "date") == null)
				continue;
			sRecords.add(new CallHistory.Record(id, Long.parseLong(p.getProperty(k + "date")), Long.parseLong(p.getProperty(k + "elapsed")),
					Long.parseLong(p.getProperty(k + "duration")), CallHistory.Result.valueOf(p.getProperty(k + "result")),
					CallHistory.Direction.valueOf(p.getProperty(k + "direction")), p.getProperty(k + "title"), p.getProperty(k + "number"),
					p.getProperty(k + "recording")));
		}
	}

	/** Counts a change and keeps the records in the data folder. */
	private static void changed()
	{
		sVersion++;
		Properties p = new Properties();
		p.setProperty("next", Long.toString(sNextId));
		for (CallHistory.Record r : sRecords)
		{
			String k = r.id + ".";
			p.setProperty(k + "date", Long.toString(r.date));
			p.setProperty(k + "elapsed", Long.toString(r.elapsed));
			p.setProperty(k + "duration", Long.toString(r.duration));
			p.setProperty(k + "result", r.result.name());
			p.setProperty(k + "direction", r.direction.name());
			if (r.title != null)
				p.setProperty(k + "title", r.title);
			if (r.number != null)
				p.setProperty(k + "number", r.number);
			if (r.recording != null)
				p.setProperty(k + "recording", r.recording);
		}
		Engine.store(FILE, p);
	}

	@Implementation
	protected static long getVersion()
	{
		return sVersion;
	}

	@Implementation
	protected static void deleteRecording(long id)
	{
		CallHistory.Record r = find(id);
		if (r != null && r.recording != null)
		{
			new File(r.recording).delete();
			r.recording = null;
			if (!sChanged.contains(r))
				sChanged.add(r);
			changed();
		}
	}

	@Implementation
	protected static CallHistory.Record getRecord(long id)
	{
		return find(id);
	}

	@Implementation
	protected static CallHistory.Record[] getAllRecords()
	{
		sChanged.clear();
		return sRecords.toArray(new CallHistory.Record[0]);
	}

	@Implementation
	protected static CallHistory.Record[] getChangedRecords()
	{
		CallHistory.Record[] changed = sChanged.toArray(new CallHistory.Record[0]);
		sChanged.clear();
		return changed;
	}

	@Implementation
	protected static boolean deleteRecord(long id)
	{
		CallHistory.Record r = find(id);
		if (r == null)
			return false;
		sRecords.remove(r);
		sChanged.remove(r);
		changed();
		return true;
	}

	@Implementation
	protected static boolean deleteMissedRecords()
	{
		boolean deleted = false;
		for (CallHistory.Record r : sRecords.toArray(new CallHistory.Record[0]))
			if (r.result == CallHistory.Result.missed)
				deleted |= deleteRecord(r.id);
		return deleted;
	}

	@Implementation
	protected static boolean deleteAllRecords()
	{
		sRecords.clear();
		sChanged.clear();
		changed();
		return true;
	}

	private static CallHistory.Record find(long id)
	{
		for (CallHistory.Record r : sRecords)
			if (r.id == id)
				return r;
		return null;
	}

	@Resetter
	public static void reset()
	{
		sRecords.clear();
		sChanged.clear();
		sVersion = 0;
		sNextId = 1;
	}
}
