package kd.bos.form.events;

/**
 * Stand-in for the hosting platform's list filter event (handed to a list plug-in's setFilter).
 */
public class SetFilterEvent {
}
