// Stand-in for the desugared java.time.temporal types (the j$ namespace is made by D8 at dexing; no served package has it): only what j$/time/Duration.java calls.
package j$.time.temporal;

public interface TemporalAmount {
    Temporal addTo(Temporal temporal);
}
