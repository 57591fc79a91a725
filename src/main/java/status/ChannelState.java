package status;

/**
 * State of the channel between a plugin and its sensor, as the plugin service reports it.
 */
public enum ChannelState
{
    DEAD,
    CLOSED,
    SEARCHING,
    TRACKING
}
