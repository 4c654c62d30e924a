/*
 * Base for views that expose a subtree of another IBeegistry. Each read joins absoluteKey with the
 * caller's key through GlobalBeegistry.concatKey and delegates to refBeegistry, so both setters
 * must be called before any lookup. The listening helpers cast refBeegistry to GlobalBeegistry and
 * register this object under a key. onPostBeegistryChange is an empty hook that subclasses may
 * override.
 */
package com.dalvaza.bee;

import java.util.List;

/** Convenience class for views. */
public abstract class BeegistryObject implements IBeegistry {

    IBeegistry refBeegistry;
    String absoluteKey;

    public void setRefBeegistry(IBeegistry ref) {
        refBeegistry = ref;
    }

    public void setAbsoluteKey(String absoluteKey) {
        this.absoluteKey = absoluteKey;
    }

    /**
     * Throws ClassCastException unless refBeegistry is a GlobalBeegistry.
     */
    protected void startListening(String key) {
        ((GlobalBeegistry)refBeegistry).addChangeListener(key, this);
    }

    protected void stopListening(String key) {
        ((GlobalBeegistry)refBeegistry).removeChangeListener(key, this);
    }

    @Override
    public Object get(String key) throws KeyNotFoundException {
        return refBeegistry.get(GlobalBeegistry.concatKey(absoluteKey, key));
    }

    @Override
    public Object get(String key, Object defaultValue) {
        return refBeegistry.get(GlobalBeegistry.concatKey(absoluteKey, key), defaultValue);
    }

    public void onPostBeegistryChange() {
    }

    @Override
    public List<String> listKeys(String key, boolean recursive, boolean localKeyNames) {
        // The delegate is always asked for local names. When the caller wants non-local names,
        // each is prefixed with key in place, e.g. key "b" and local "c" become concatKey("b",
        // "c"), which is still relative to the view and never the absolute path. The returned list
        // must therefore allow set.
        List<String> ret = refBeegistry.listKeys(GlobalBeegistry.concatKey(absoluteKey, key), recursive, true);
        if (!localKeyNames) {
            for (int i=0; i<ret.size(); i++)
                ret.set(i, GlobalBeegistry.concatKey(key, ret.get(i)));
        }
        return ret;
    }

    @Override @Deprecated
    public <T> List<T> listValues(String key, boolean recursive) {
        return refBeegistry.listValues(GlobalBeegistry.concatKey(absoluteKey, key), recursive);
    }

    @Override
    public <T> List<T> listValues(String key, boolean recursive, Class<? extends T> ofType) {
        return refBeegistry.listValues(GlobalBeegistry.concatKey(absoluteKey, key), recursive, ofType);
    }

    @Override @Deprecated
    public <T> List<IBeegistry.Entry<T>> listKeyValues(
    String key, boolean recursive, boolean localKeyNames
    ) {
        List<IBeegistry.Entry<T>> ret = refBeegistry.listKeyValues(
        GlobalBeegistry.concatKey(absoluteKey, key), recursive, true);
        if (!localKeyNames) {
            // Entry keys are rewritten in place on the delegate's entries, mirroring listKeys.
            for (Entry<T> entry : ret)
                entry.key = GlobalBeegistry.concatKey(key, entry.key);
        }
        return ret;
    }

    @Override
    public <T> List<IBeegistry.Entry<T>> listKeyValues(
    String key, boolean recursive, boolean localKeyNames, Class<? extends T> ofType
    ) {
        List<IBeegistry.Entry<T>> ret = refBeegistry.listKeyValues(
            GlobalBeegistry.concatKey(absoluteKey, key), recursive, true, ofType);
        if (!localKeyNames) {
            for (Entry<T> entry : ret)
                entry.key = GlobalBeegistry.concatKey(key, entry.key);
        }
        return ret;
    }

}
