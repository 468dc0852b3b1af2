-- The tables and the function that ArgoSubject queries.

-- Users ('U') and roles ('R'): a user points to its role, a role to its parent role, a root role to none.
CREATE TABLE _objs (
	obj integer PRIMARY KEY,
	otype char(1) NOT NULL,
	name text NOT NULL,
	deleted integer NOT NULL DEFAULT 0,
	parent integer REFERENCES _objs
);

-- Attributes of an object; DEFAULT_ROLE holds the id of the user's chosen role.
CREATE TABLE _obj_attr (
	obj integer NOT NULL REFERENCES _objs,
	attr text NOT NULL,
	val text
);

-- The live roles from the object's parent up to the root, nearest first.
CREATE FUNCTION getRoles(integer) RETURNS TABLE (obj integer, name text) AS $$
	WITH RECURSIVE up AS (
		SELECT o.obj, o.name, o.deleted, o.parent, 1 AS depth FROM _objs o
			WHERE o.obj = (SELECT c.parent FROM _objs c WHERE c.obj = $1)
		UNION ALL
		SELECT o.obj, o.name, o.deleted, o.parent, up.depth + 1 FROM _objs o JOIN up ON o.obj = up.parent
	)
	SELECT up.obj, up.name FROM up WHERE up.deleted = 0 ORDER BY up.depth;
$$ LANGUAGE sql STABLE;
