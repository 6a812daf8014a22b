package common;

/** Two values that go together, such as an analytics detail's name and value. */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
