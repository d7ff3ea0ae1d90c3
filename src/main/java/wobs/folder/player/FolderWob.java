/*
 * Adds no fields or behavior of its own beyond Wob.
 */
package wobs.folder.player;

import com.galnotec.player.Wob;

public class FolderWob extends Wob {
}
