/*
 * Adds optional property-change notification to a serializable bean. The PropertyChangeSupport is
 * created lazily when the first listener is added. Until then, firing an event does nothing. An
 * event is also dropped when both values are non-null and equal.
 */
package com.fenbetix.protocol.snmp;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

class ObservableBean implements Serializable {
    PropertyChangeSupport support;

    public void firePropertyChange(String propertyName, Object oldValue,
                                   Object newValue)
    {
        // No listener was ever added, so there is nobody to notify.
        if (support == null)
        {
            return;
        }
        // A change between two null values, or from null to non-null, is still passed on to the
        // support object.
        if ( (oldValue != null) && (newValue != null) && oldValue.equals(newValue))
        {
            return;
        }
        support.firePropertyChange(propertyName, oldValue, newValue);
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener l)
    {
        if (support == null)
        {
            // The support object is built only here, so objects without listeners never allocate
            // one.
            support = new PropertyChangeSupport(this);
        }
        support.addPropertyChangeListener(l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener
            l)
    {
        if (support == null)
        {
            return;
        }
        support.removePropertyChangeListener(l);
    }
}
