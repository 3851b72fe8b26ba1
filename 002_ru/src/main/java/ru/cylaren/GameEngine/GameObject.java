/*
 * A game object is a list of components: update, activate and deactivate forward to each component
 * in the order the components were added. getComponent finds the first component of a requested
 * type, and mSceneObj links the object to its scene actor.
 */
package ru.cylaren.GameEngine;

public class GameObject {
	public static class Component {
		public void update(float ft, GameObject go){};
		public void activate(GameObject go){};
		public void deactivate(GameObject go){};
	}

	public Scene.Actor mSceneObj = null;

	protected final static int DEFAULT_ARRAY_SIZE = 4;
	private ObjectList mObjects;
	
	public GameObject() {
		mObjects = new ObjectList(DEFAULT_ARRAY_SIZE);
	}

	public void update(float ft) {
		int i, count = mObjects.size();
		if (count <=0) return;
		
		Object objectArray[] = mObjects.toArray();

		for (i = 0; i < count; ++i) {
			Component o = (Component)objectArray[i];
			o.update(ft, this);
		}
	}
    public void activate() {
		int i, count = mObjects.size();
		if (count <=0) return;
		
		Object objectArray[] = mObjects.toArray();

		for (i = 0; i < count; ++i) {
			Component o = (Component)objectArray[i];
			o.activate(this);
		}
    }
    public void deactivate() {
		int i, count = mObjects.size();
		if (count <=0) return;
		
		Object objectArray[] = mObjects.toArray();

		for (i = 0; i < count; ++i) {
			Component o = (Component)objectArray[i];
			o.deactivate(this);
		}
    }

	public void add(Component o) {
		mObjects.add(o);
	}

	/**
	 * Returns the first component whose class is objClass or a subclass of it, or null if none
	 * matches; asking for Component returns the first one added.
	 */
	public<T> T getComponent(Class<T> objClass) {
		T obj = null;
		int i, count = mObjects.size();
		for (i = 0; i < count; ++i) {
			Object o = mObjects.get(i);
			if (objClass.isAssignableFrom(o.getClass())){
				obj = objClass.cast(o);
				break;
			}
		}
		
		return obj;
	}
}
