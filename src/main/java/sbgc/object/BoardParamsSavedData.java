/*
 * Bundles a board parameter set, one profile and an optional firmware version so they can be saved
 * as XML through XStream aliases, and merges a saved bundle back onto the parameters read from a
 * connected board. join puts the saved profile into the chosen slot of a fresh profiles array and
 * takes the current board's arrays wherever lengths disagree, so the result matches the board's
 * layout.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

@XStreamAlias("saved-configuration")
public class BoardParamsSavedData
{
    @XStreamAlias("board-params")
    public BoardParams params = null;
    @XStreamAlias("profile")
    public BoardProfile profile = null;
    public Integer firmwareVer = null;
    
    /**
     * info may be null, in which case firmwareVer stays null.
     */
    public BoardParamsSavedData(BoardParams params, BoardProfile profile, BoardInfo info) {
        this.params = params;
        this.profile = profile;
        if (info != null)
            firmwareVer = info.frwVer;
    }

    public BoardParams join(BoardParams current, int currentProfile, BoardInfo info) throws Exception {
        try {
            params.curProfile = currentProfile;
            // With three profiles on the board, currentProfile 3 fails here because 3 < 4.
            if (current.profiles.length < currentProfile + 1)
                throw new Exception("Current board params implementation does not support more than " + current.profiles.length + " profiles!");
            // Slots other than currentProfile hold references to the current board's profile
            // objects, not copies.
            params.profiles = new BoardProfile[current.profiles.length];
            for (int i = 0; i < current.profiles.length; i++) {
                params.profiles[i] = current.profiles[i];
            }
            params.profiles[currentProfile] = profile;

            //array fields whose length differs from the current board's take the current values
            Object[] loaded = {params, profile};
            Object[] cur = {current, current.profiles[currentProfile]};
            for (int i = 0; i < loaded.length; i++)
                for (Field f : loaded[i].getClass().getFields())
                    if (f.getType().isArray()) {
                        Object obj = f.get(loaded[i]);
                        Object cur_obj = f.get(cur[i]);
                        // A null array on either side makes getLength throw, which the catch below
                        // rewraps.
                        if (Array.getLength(obj) != Array.getLength(cur_obj)) {
                            f.set(loaded[i], cur_obj);
                        }
                    }
            return params;
        }
        catch (Exception e) {
            throw new Exception("Error applying loaded params: " + e.toString());
        }
    }
    
    
}
