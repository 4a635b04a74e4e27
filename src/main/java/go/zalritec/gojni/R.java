package go.zalritec.gojni;

public final class R {

    private R() {}
}
