/* Stand-in for the InMobi SDK (com.inmobi, 9.x API; not served): facts about a loaded ad (none are read). */
package com.inmobi.ads;

public class AdMetaInfo {
}
