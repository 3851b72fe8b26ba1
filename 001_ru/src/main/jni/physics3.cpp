// physics3: the natives of ru.cylaren.GameEngine.PhysControler over Box2D 2.4.
//
// Each PhysControler owns one b2World. Bodies are numbered in creation order (the "id" or physics
// index the Java side keeps); each carries the object index it was created with (numIndex), which
// aabbCast and getCollisionPairs hand back. A body's collision type is its fixture's category bits
// (Box2D's default 1); a cast or a collision pair matches when the type ANDs with the mask.
#include <jni.h>
#include <box2d/box2d.h>
#include <mutex>
#include <utility>
#include <vector>

namespace {

struct Physics;

class ContactRecorder : public b2ContactListener {
public:
	Physics *owner;
	void BeginContact(b2Contact *contact) override;
};

struct Physics {
	jweak self;
	b2World world;
	std::vector<b2Body *> bodies;
	std::vector<std::pair<int, int> > filters;	// addCollisionPair
	std::vector<int> pairs;				// object indices, two per contact begun in the last step
	ContactRecorder recorder;

	Physics(jweak s, const b2Vec2 &gravity) : self(s), world(gravity) {
		recorder.owner = this;
		world.SetContactListener(&recorder);
	}
};

std::mutex lock;
std::vector<Physics *> worlds;

void ContactRecorder::BeginContact(b2Contact *contact)
{
	b2Fixture *a = contact->GetFixtureA();
	b2Fixture *b = contact->GetFixtureB();
	int typeA = a->GetFilterData().categoryBits;
	int typeB = b->GetFilterData().categoryBits;
	int indexA = (int) a->GetBody()->GetUserData().pointer;
	int indexB = (int) b->GetBody()->GetUserData().pointer;
	for (size_t i = 0; i < owner->filters.size(); ++i) {
		int fa = owner->filters[i].first, fb = owner->filters[i].second;
		if ((typeA & fa) && (typeB & fb)) {
			owner->pairs.push_back(indexA);
			owner->pairs.push_back(indexB);
			return;
		}
		if ((typeB & fa) && (typeA & fb)) {
			owner->pairs.push_back(indexB);
			owner->pairs.push_back(indexA);
			return;
		}
	}
}

// The world of this PhysControler.
Physics *find(JNIEnv *env, jobject thiz)
{
	for (size_t i = 0; i < worlds.size(); ++i) {
		if (env->IsSameObject(worlds[i]->self, thiz))
			return worlds[i];
	}
	return NULL;
}

b2Body *body(Physics *p, jint id)
{
	if (id < 0 || id >= (jint) p->bodies.size())
		return NULL;
	return p->bodies[id];
}

// Mass 0 makes a static body; otherwise the density gives the shape the requested mass.
jint createBody(Physics *p, float x, float y, b2Shape &shape, float area, float mass, int numIndex)
{
	b2BodyDef def;
	def.type = mass == 0.0f ? b2_staticBody : b2_dynamicBody;
	def.position.Set(x, y);
	def.userData.pointer = (uintptr_t) numIndex;
	b2Body *b = p->world.CreateBody(&def);
	b2FixtureDef fixture;
	fixture.shape = &shape;
	fixture.density = area > 0.0f ? mass / area : 0.0f;
	fixture.friction = 0.3f;
	b->CreateFixture(&fixture);
	p->bodies.push_back(b);
	return (jint) p->bodies.size() - 1;
}

class AabbQuery : public b2QueryCallback {
public:
	int mask, maskNot, capacity, count;
	jint *out;
	bool ReportFixture(b2Fixture *fixture) override {
		int type = fixture->GetFilterData().categoryBits;
		if ((type & mask) && !(type & maskNot)) {
			if (count >= capacity)
				return false;
			out[count++] = (jint) fixture->GetBody()->GetUserData().pointer;
		}
		return true;
	}
};

}

extern "C" {

JNIEXPORT void JNICALL Java_ru_cylaren_GameEngine_PhysControler_createWorld(JNIEnv *env, jobject thiz,
		jfloat min_x, jfloat min_y, jfloat max_x, jfloat max_y, jfloat gravityX, jfloat gravityY)
{
	// Box2D 2.4 needs no world bounds. Worlds whose PhysControler was collected are freed here.
	std::lock_guard<std::mutex> guard(lock);
	for (size_t i = 0; i < worlds.size(); ) {
		if (env->IsSameObject(worlds[i]->self, NULL)) {
			env->DeleteWeakGlobalRef(worlds[i]->self);
			delete worlds[i];
			worlds.erase(worlds.begin() + i);
		} else {
			++i;
		}
	}
	worlds.push_back(new Physics(env->NewWeakGlobalRef(thiz), b2Vec2(gravityX, gravityY)));
}

JNIEXPORT jint JNICALL Java_ru_cylaren_GameEngine_PhysControler_createBox(JNIEnv *env, jobject thiz,
		jfloat posX, jfloat posY, jfloat width, jfloat height, jfloat mass, jint numIndex)
{
	std::lock_guard<std::mutex> guard(lock);
	b2PolygonShape shape;
	shape.SetAsBox(0.5f * width, 0.5f * height);
	return createBody(find(env, thiz), posX, posY, shape, width * height, mass, numIndex);
}

JNIEXPORT jint JNICALL Java_ru_cylaren_GameEngine_PhysControler_createCircle(JNIEnv *env, jobject thiz,
		jfloat posX, jfloat posY, jfloat radius, jfloat mass, jint numIndex)
{
	std::lock_guard<std::mutex> guard(lock);
	b2CircleShape shape;
	shape.m_radius = radius;
	return createBody(find(env, thiz), posX, posY, shape, b2_pi * radius * radius, mass, numIndex);
}

JNIEXPORT void JNICALL Java_ru_cylaren_GameEngine_PhysControler_setAngle(JNIEnv *env, jobject thiz,
		jint id, jfloat angle)
{
	std::lock_guard<std::mutex> guard(lock);
	b2Body *b = body(find(env, thiz), id);
	if (b != NULL)
		b->SetTransform(b->GetPosition(), angle);
}

JNIEXPORT void JNICALL Java_ru_cylaren_GameEngine_PhysControler_setGravity(JNIEnv *env, jobject thiz,
		jfloat gravityX, jfloat gravityY)
{
	std::lock_guard<std::mutex> guard(lock);
	Physics *p = find(env, thiz);
	p->world.SetGravity(b2Vec2(gravityX, gravityY));
	// Sleeping bodies would not feel the new gravity.
	for (size_t i = 0; i < p->bodies.size(); ++i)
		p->bodies[i]->SetAwake(true);
}

// Removes every body; the registered collision pairs and the gravity stay.
JNIEXPORT void JNICALL Java_ru_cylaren_GameEngine_PhysControler_clear(JNIEnv *env, jobject thiz)
{
	std::lock_guard<std::mutex> guard(lock);
	Physics *p = find(env, thiz);
	for (size_t i = 0; i < p->bodies.size(); ++i)
		p->world.DestroyBody(p->bodies[i]);
	p->bodies.clear();
	p->pairs.clear();
}

// aabb is min x, min y, max x, max y. Writes the object indices of the bodies there (at most
// capacity) whose type matches layer and not layerNot, and returns their count.
JNIEXPORT jint JNICALL Java_ru_cylaren_GameEngine_PhysControler_aabbCast(JNIEnv *env, jobject thiz,
		jfloatArray aabb, jint layer, jint layerNot, jintArray array, jint capacity)
{
	std::lock_guard<std::mutex> guard(lock);
	Physics *p = find(env, thiz);
	jfloat box[4];
	env->GetFloatArrayRegion(aabb, 0, 4, box);
	jsize length = env->GetArrayLength(array);
	AabbQuery query;
	query.mask = layer;
	query.maskNot = layerNot;
	query.capacity = capacity < length ? capacity : length;
	query.count = 0;
	query.out = env->GetIntArrayElements(array, NULL);
	b2AABB area;
	area.lowerBound.Set(box[0], box[1]);
	area.upperBound.Set(box[2], box[3]);
	p->world.QueryAABB(&query, area);
	env->ReleaseIntArrayElements(array, query.out, 0);
	return query.count;
}

JNIEXPORT void JNICALL Java_ru_cylaren_GameEngine_PhysControler_step(JNIEnv *env, jobject thiz,
		jfloat it, jint velocityIterations, jint positionIterations)
{
	std::lock_guard<std::mutex> guard(lock);
	Physics *p = find(env, thiz);
	p->pairs.clear();
	p->world.Step(it, velocityIterations, positionIterations);
}

// For each of the first numBodies ids: x, y, angle and 1 if awake (0 if sleeping). An id without
// a body gives zeros.
JNIEXPORT void JNICALL Java_ru_cylaren_GameEngine_PhysControler_getStates(JNIEnv *env, jobject thiz,
		jintArray array, jint numBodies, jfloatArray statesBuffer)
{
	std::lock_guard<std::mutex> guard(lock);
	Physics *p = find(env, thiz);
	if (numBodies <= 0)
		return;
	std::vector<jint> ids(numBodies);
	std::vector<jfloat> states(4 * numBodies);
	env->GetIntArrayRegion(array, 0, numBodies, ids.data());
	for (jint i = 0; i < numBodies; ++i) {
		b2Body *b = body(p, ids[i]);
		if (b == NULL)
			continue;
		states[4 * i] = b->GetPosition().x;
		states[4 * i + 1] = b->GetPosition().y;
		states[4 * i + 2] = b->GetAngle();
		states[4 * i + 3] = b->IsAwake() ? 1.0f : 0.0f;
	}
	env->SetFloatArrayRegion(statesBuffer, 0, 4 * numBodies, states.data());
}

JNIEXPORT void JNICALL Java_ru_cylaren_GameEngine_PhysControler_addCollisionPair(JNIEnv *env, jobject thiz,
		jint id_1, jint id_2)
{
	std::lock_guard<std::mutex> guard(lock);
	find(env, thiz)->filters.push_back(std::make_pair((int) id_1, (int) id_2));
}

// Writes the object index pairs (A then B) of the contacts begun in the last step, at most num
// pairs, and returns their count.
JNIEXPORT jint JNICALL Java_ru_cylaren_GameEngine_PhysControler_getCollisionPairs(JNIEnv *env, jobject thiz,
		jintArray array, jint num)
{
	std::lock_guard<std::mutex> guard(lock);
	Physics *p = find(env, thiz);
	jint count = (jint) p->pairs.size() / 2;
	jint room = env->GetArrayLength(array) / 2;
	if (count > num)
		count = num;
	if (count > room)
		count = room;
	if (count > 0)
		env->SetIntArrayRegion(array, 0, 2 * count, p->pairs.data());
	return count;
}

}
