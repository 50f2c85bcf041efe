package com.galsavex.privacy.ui.components;

/**
 * General purpose interface type that is used to render and manipulate components.
 * Like components for tray menus (see MenuItem), etc.
 * <p>A component is defined by following parameters:</p>
 * <li> title
 * <li> component ID
 * <li> default width
 * <li> default height
 * <p></p>
 * And the method render which is used to return the rendered instance.
 *
 */
public interface IComponent<T> {
    /**
     * Render the component instance.
     * @return the rendered instance.
     */
    public T render();

    /**
     * The title of an component. The value returned will depend on the type of the component.
     * <p></p>
     * @return  String of the components title.
     */
    public String getTitle();

    /**
     * Set the title of the component. The value set will depend on the type of the component.
     * <p></p>
     * @param title
     */
    public void setTitle(String title);

    /**
     * Getter method for the components identifier.
     * @return the component identifier.
     */
    public String getComponentId();

    /**
     * Set the width of a component instance.
     * @param width
     */
    public void setWidth(int width);

    /**
     * Set the height of a component instance.
     * @param height
     */
    public void setHeight(int height);
}
