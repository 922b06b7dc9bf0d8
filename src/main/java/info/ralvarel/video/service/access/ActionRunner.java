/*
 * Callbacks AccessHandler chooses among after checking network, demo account and access.
 */
package info.ralvarel.video.service.access;

public interface ActionRunner {
    public void processAcess();

    public void processNoInternet();

    public void processDemo();

    public void processSubscribe();
}
