// Stand-in for the online high-score server's client: it keeps the table in memory, for as long as
// the program runs, and answers from what was recorded.
package gpslw;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class ScoreBoard {
    /** Best score of each user, by user key; shared like one server. */
    private static final Hashtable best = new Hashtable();

    public ScoreBoard(MIDlet midlet) {
    }

    public boolean isReady() {
        return true;
    }

    /** Registers the user: every name is taken, so element 0, the status, is "0" (done). */
    public Vector readRecords(String appId, String user, String password, boolean register, Object extra) {
        Vector reply = new Vector();
        reply.addElement("0");
        return reply;
    }

    /**
     * Unless queryOnly, records the score named by slot ("#<score>") as the user's, keeping the
     * user's best. Answers "0", the number of entries, then up to count entries "user:score", best
     * first, from offset.
     */
    public Vector queryRecords(boolean queryOnly, String appId, String user, String owner, String slot,
            int offset, int count, boolean ascending, int fields, String order, int limit) {
        Vector reply = new Vector();
        synchronized (best) {
            if (!queryOnly) {
                int score = Integer.parseInt(slot.substring(1));
                Integer old = (Integer) best.get(user);
                if (old == null || old.intValue() < score) {
                    best.put(user, new Integer(score));
                }
            }
            Vector ranked = new Vector();
            for (java.util.Enumeration e = best.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                int score = ((Integer) best.get(name)).intValue();
                int at = 0;
                while (at < ranked.size() && score <= ((Integer) best.get(ranked.elementAt(at))).intValue()) {
                    at++;
                }
                ranked.insertElementAt(name, at);
            }
            reply.addElement("0");
            reply.addElement(Integer.toString(ranked.size()));
            for (int i = offset; i < ranked.size() && i < offset + count; i++) {
                String name = (String) ranked.elementAt(i);
                reply.addElement(name + ":" + best.get(name));
            }
        }
        return reply;
    }
}
