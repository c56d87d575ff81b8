package net.jalrimex.ptt.core.session;

/** Called on every decoded inbound socket event for staleness tracking. */
public interface PttSocketInboundMarker {

    void markInboundActivity();

    /**
     * The controller substitutes this when it is given a null marker.
     */
    PttSocketInboundMarker NO_OP =
            new PttSocketInboundMarker() {
                @Override
                public void markInboundActivity() {}
            };
}
