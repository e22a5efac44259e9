package brivevia.net.sctlib;

/**
 * Told when a card field (number, expiry or PIN) holds a complete, valid value.
 */
interface SCTCardValidateListener {
    void onSuccess(SCTMasterEditText e);
}
