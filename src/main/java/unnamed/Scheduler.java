package unnamed;

public final class Scheduler {
    public final Object executor;

    public Scheduler(Object executor) {
        this.executor = executor;
    }
}
