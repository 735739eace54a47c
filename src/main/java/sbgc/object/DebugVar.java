package sbgc.object;

/**
 * One debug variable as announced by the board (253) with its latest value (254).
 */
public class DebugVar
{
    public String name = null;
    public int type = 0;
    public int flags = 0;
    public int axis = -1;
    public int arr_size = 0;
    public int value = 0;
}
