/*
 * A serializable bean holding a current and an end timepoint. Both setters fire property-change
 * events, which lets a Jess engine that registers the object with definstance keep its shadow fact
 * in step.
 */
package ObvoFen;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

public class Time implements Serializable {
    private int timepoint;
    private int endtimepoint;

    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Creates new ECTime Object
     */
    public Time(int InitialTimepoint, int FinalTimepoint) {
        this.timepoint = InitialTimepoint;
        this.endtimepoint = FinalTimepoint;
    }

    public int getTimepoint() {
        return timepoint;
    }

    public void setTimepoint(int t) {
        int old = timepoint;
        this.timepoint = t;
        // PropertyChangeSupport fires nothing when the old and new values are equal, so setting
        // the same timepoint again notifies no listener.
        pcs.firePropertyChange("timepoint", old, t);
    }

    public int getEndtimepoint() {
        return endtimepoint;
    }

    public void setEndtimepoint(int t) {
        int old = endtimepoint;
        this.endtimepoint = t;
        pcs.firePropertyChange("endtimepoint", old, t);
    }

    public void addPropertyChangeListener(PropertyChangeListener p) {
        pcs.addPropertyChangeListener(p);
    }

    public void removePropertyChangeListener(PropertyChangeListener p) {
        pcs.removePropertyChangeListener(p);
    }


}
