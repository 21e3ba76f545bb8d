package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * Describes a characteristic a protocol expects: its name, its service and characteristic UUIDs
 * and how it is used (flags combined with OR). Two bindings of the same service and characteristic
 * are equal, so a set keeps one of them.
 */
class CharacteristicBinding {

    /**
     * Each flag is its own bit, so WRITE | NOTIFY gives 0x06.
     */
    static final int FLAG_READ = 0x01;
    static final int FLAG_WRITE = 0x02;
    static final int FLAG_NOTIFY = 0x04;
    static final int FLAG_INDICATE = 0x08;

    /** Short names of the flags used in the protocol definitions. */
    static final int READ = FLAG_READ;
    static final int WRITE = FLAG_WRITE;
    static final int NOTIFY = FLAG_NOTIFY;

    private final String name;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final int flags;

    CharacteristicBinding(String name, UUID serviceUuid, UUID characteristicUuid, int flags) {
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.flags = flags;
    }

    String getName() {
        return name;
    }

    UUID getServiceUuid() {
        return serviceUuid;
    }

    UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    int getFlags() {
        return flags;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = this == object;

        if (!equal && object instanceof CharacteristicBinding) {
            CharacteristicBinding other = (CharacteristicBinding) object;
            // Name and flags are left out: a second binding of the same characteristic with other
            // flags counts as a duplicate, and the flags are not merged.
            equal = serviceUuid.equals(other.serviceUuid) && characteristicUuid.equals(other.characteristicUuid);
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Uses the same two UUIDs as equals; both must be non-null, since equals and hashCode
        // dereference them.
        return 31 * serviceUuid.hashCode() + characteristicUuid.hashCode();
    }

    @Override
    public String toString() {
        // READ | NOTIFY prints as "flags 05".
        return String.format("%s (%s:%s, flags %02x)", name, serviceUuid, characteristicUuid, flags);
    }
}
