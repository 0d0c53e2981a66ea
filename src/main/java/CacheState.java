/**
 * Names four cache states (current, old, updating, webclient) and carries no data.
 */
enum CacheState {
    CURRENT,

    OLD,

    UPDATING,

    WEBCLIENT
}
