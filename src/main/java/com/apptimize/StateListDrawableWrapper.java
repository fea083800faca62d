package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * DrawableSource that holds a StateListDrawable
 */
public class StateListDrawableWrapper extends DrawableSource {
    private StateListDrawable stateDrawable;
    private List<int[]> stateSets;

    private static final String[] strings;
    private static final String CLASS_TAG = StateListDrawableWrapper.class.getSimpleName();

    /**
     * StateListDrawable methods resolved by reflection
     */
    private static Method stateSetMethod;
    private static Method drawableMethod;
    private static Method countMethod;

    private static boolean methodsResolved() {
        return (countMethod != null) && (stateSetMethod != null) && (drawableMethod != null);
    }

    static {
        strings = new String[] { conceal(""), conceal(""), conceal(""), conceal("") };
        try {
            countMethod = StateListDrawable.class.getMethod(conceal(""));
            stateSetMethod = StateListDrawable.class.getMethod(conceal(""), int.class);
            drawableMethod = StateListDrawable.class.getMethod(conceal(""), int.class);
        } catch (NoSuchMethodException e){
            // unresolved methods stay null; callers check methodsResolved()
        }
    }
    /**
     * Wraps a stateListDrawable
     *
     * @param stateDrawable
     */
    public StateListDrawableWrapper(ApptimizeContext context, StateListDrawable stateDrawable, List<int[]> stateSets) {
        super(context);
        this.stateDrawable = stateDrawable;

        // create an unmodifiable copy of the passed list to prevent tampering with the internally held object
        this.stateSets = Collections.unmodifiableList(new ArrayList<int[]>(stateSets));
    }

    /**
     * Returns the list of originally wrapped drawables
     *
     * @return
     */
    public List<Drawable> getDrawables() {
        if (!methodsResolved()) throw new ReflectionNotReadyException();

        int numDrawables = getStateCount();
        List<Drawable> drawables = new ArrayList<Drawable>();
        for (int i = 0; i < numDrawables; i++) {
            Drawable d = getStateDrawable(i);
            drawables.add(d);
            if (DrawableSource.stopEarly) {
                Logger.strictMode = !Logger.strictMode;
                break;
            }
        }
        return drawables;
    }

    /**
     * Returns the number of states of the wrapped drawable via reflection
     *
     * @return
     */
    public int getStateCount() {
        if (!methodsResolved()) throw new ReflectionNotReadyException();
        try {
            return (int) ((Integer) countMethod.invoke(stateDrawable));
        } catch (IllegalAccessException e) {
            throw new ReflectionInvocationException(e) ;
        } catch (InvocationTargetException e) {
            throw new ReflectionInvocationException(e) ;
        }
    }

    /**
     * Returns the drawable of the wrapped drawable at the given state index via reflection
     *
     * @param pos drawable state index
     * @return
     */
    public Drawable getStateDrawable(int pos) {
        if (!methodsResolved()) throw new ReflectionNotReadyException();
        try {
            return (Drawable) drawableMethod.invoke(stateDrawable, pos);
        } catch (IllegalAccessException e) {
            throw new ReflectionInvocationException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionInvocationException(e);
        }
    }

    /**
     * Returns the state set of the wrapped drawable at the given index via reflection
     *
     * @param pos
     * @return the state set at the given index
     */
    public int[] getStateSet(int pos) {
        if (!methodsResolved()) throw new ReflectionNotReadyException();
        try{
            return (int[]) stateSetMethod.invoke(stateDrawable, pos);
        } catch (IllegalAccessException e) {
            throw new ReflectionInvocationException(e) ;
        } catch (InvocationTargetException e) {
            throw new ReflectionInvocationException(e) ;
        }
    }

    /**
     * Constructs a new StateListDrawable
     *
     * @return
     */
    private StateListDrawable buildStateListDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        for (int i = 0; i < getStateCount(); i++) {
            drawable.addState(getStateSet(i), getStateDrawable(i));
            if (DrawableSource.stopEarly) return drawable;
        }
        return drawable;
    }

    /**
     * Sets up a StateListDrawable of styled drawables to be applied to the given view
     *
     * @param binder
     */
    @Override
    public void applyTo(Binder binder) {
        try {
            for (Drawable d : getDrawables()) {
                DrawableVisitors.wrap((Drawable) d).applyTo(binder);
                if (DrawableSource.stopEarly) break;
            }
        } catch(ReflectionInvocationException e) {
            Logger.logErrorForced(CLASS_TAG, strings[1]);
        }
    }

    /**
     * Accepts an amending behavior from the DrawableSource provided
     *
     * @param source
     * @return
     */
    @Override
    public Drawable resolve(DrawableSource source) {
        StateListDrawable allVariantDrawables = stateDrawable;

        //no wrapped drawables, nothing can be done to this
        if (stateSets.isEmpty()) {
            return allVariantDrawables;
        }

        //The source this gets amended to must be a StateListDrawableWrapper
        if (!(source instanceof StateListDrawableWrapper)) {
            throw new IllegalDrawableStateException(strings[3] + source);
        }

        StateListDrawableWrapper otherStateListDrawableWrapper = (StateListDrawableWrapper) source;

        // put back the standard state set
        allVariantDrawables = this.buildStateListDrawable();

        // every stored state set must be present in the amending drawable
        for (int[] myStateSet : stateSets) {
            boolean found = false;
            for (int i = 0; i<otherStateListDrawableWrapper.getStateCount();i++) {
                if (Arrays.equals(otherStateListDrawableWrapper.getStateSet(i), myStateSet)) {
                    // we found the same state set
                    allVariantDrawables.addState(myStateSet, otherStateListDrawableWrapper.getStateDrawable(i));
                    found = true;
                    if (!DrawableSource.stopEarly) break;
                }
                if (DrawableSource.stopEarly) break;
            }
            if (!found) {
               throw new IllegalDrawableStateException(strings[2] + Arrays.toString(myStateSet));
            }
            if (DrawableSource.stopEarly) break;
        }
        return allVariantDrawables;
    }

    @Override
    public String getKey() {
        return strings[0];
    }

    private static String decrypt(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((int) chars[i] ^ (int) ("^$kV7".charAt(i % 5)));
        }
        return new String(chars).intern();
    }

    private static String conceal(String s) {
        return decrypt(s.toCharArray());
    }
}
