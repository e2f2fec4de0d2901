// Stand-in of the host kernel: a list of strings.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
