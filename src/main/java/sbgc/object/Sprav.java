package sbgc.object;

/**
 * A list entry: an id and the name it is shown by.
 */
public class Sprav {

    private int id = -1;
    private String name = null;

    public Sprav() {
    }

    public Sprav(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
