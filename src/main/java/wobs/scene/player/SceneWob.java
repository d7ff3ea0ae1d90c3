/*
 * Adds no behavior to SceneWobBase; each constructor only hands its arguments, or none, to the
 * matching superclass constructor.
 */
package wobs.scene.player;

import com.galnotec.player.Core;
import com.galnotec.player.SceneWobBase;
import com.galnotec.player.WFImage;

public class SceneWob extends SceneWobBase {
    public SceneWob() {
        super();
    }

    public SceneWob(Core core, WFImage bgImage, String qualifiedName,
                    String name) {
        super(core, bgImage, qualifiedName, name);
    }
}
