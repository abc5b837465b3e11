// Stand-in for TaCZ (host, not part of the mod): attachment slots (only the scope slot is used here).
package com.tacz.guns.api.item.attachment;

public enum AttachmentType {
    SCOPE, MUZZLE, NONE
}
