/*
 * Holds one pending advert: its frame bytes, absolute expiry time and urgency flag.
 */
package app.bridge;

public final class AdvertEntry {
    public byte[] payload;
    public long expiresAt;
    public boolean urgent;
}
