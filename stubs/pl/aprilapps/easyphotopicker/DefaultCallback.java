// Stand-in for the EasyImage photo picker library (pl.aprilapps.easyphotopicker, static 1.x API), which no registry serves: the callback base the screens extend.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {
}
