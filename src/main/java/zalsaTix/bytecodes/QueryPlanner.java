/*
 * Chooses an index for a query condition and builds the plan node. The constructor analyses the
 * condition, and init looks up the indexes of the root table and stores the chosen function call
 * in plan. buildPlan combines schema, condition and plan into a case expression and rewrites it.
 * Candidates are scored in up to three stages: required fields, optional field names, then
 * ordering fields. The first stage that picks an index wins, and if none does, the table's default
 * index is used with no bound fields.
 */
package zalsaTix.bytecodes;

/**
 * Index query planner. Analyzes query conditions and selects the most
 * appropriate index to accelerate queries.
 */
public final class QueryPlanner {

    /**
     * Candidate wraps an index definition and its matching score.
     */
    public static final class Candidate {
        /**
         * Higher scores are better. Score-producing methods pair a score of 0 with a null
         * definition to mean no match.
         */
        public final Index.Def candidate;
        public final int score;

        public Candidate(Index.Def def, int score) {
            this.candidate = def;
            this.score = score;
        }
    }

    private final ExprBuilder schema;
    private final Analysis analysis;
    private final IndexSource indexes;
    private final ExprBuilder.Node condition;
    private ExprBuilder.Node plan;

    /**
     * Creates a new QueryPlanner.
     *
     * @param schema    the query schema context
     * @param condition the query where condition
     * @param source    the catalog providing available indexes
     */
    public QueryPlanner(ExprBuilder schema, ExprBuilder.Node condition, IndexSource source) {
        this.condition = condition;
        this.schema = schema;
        // The analysis must exist before init runs, because init reads its root, required,
        // optional and fields.
        this.analysis = new Analysis(schema, condition);
        this.indexes = source;
        this.plan = null;
        this.init();
    }

    /**
     * Builds a query plan.
     */
    public ExprBuilder.Node buildPlan() {
        ExprBuilder.Node m = ExprNodes.CaseExpr.create(this.schema, this.condition, this.plan);
        return new Rewriter(this.schema, m).run();
    }

    private void init() {
        // A null root goes to Errors.fatal. A root with no indexes is only logged, which leaves
        // plan null.
        if (this.analysis.root != null) {
            OptionalResult<Index> found = this.indexes.find(this.analysis.root);
            if (found.present) {
                Index q = found.value;

                if (tryIndexes(q.defs)) {
                    return;
                }
                Index.Def def = q.defaultDef();
                // The default index is bound with no fields, so each of its columns gets a string
                // expression of its own name.
                plan = bindCandidate(emptyFields, new Candidate(def, 0));
            } else {
                Diagnostics.log.write(this.analysis.root);
            }
        } else {
            Errors.fatal();
        }
    }

    static ExprNodes.AliasExpr[] emptyFields = new ExprNodes.AliasExpr[0];

    /**
     * Builds a call naming the index, with one alias per index column in column order. A column
     * whose name matches an alias in fs reuses that field's expression, and any other column gets
     * a string expression of its name. desc comes from the first ordering field when the index has
     * a column of that name; otherwise it is null. The same desc value is applied to every column.
     */
    private ExprBuilder.Node bindCandidate(final ExprNodes.AliasExpr[] fs, final Candidate candidate) {

        final Index.Def k = candidate.candidate;
        ExprNodes.AliasExpr[] dt = new ExprNodes.AliasExpr[k.columns.length];
        Boolean desc = null;
        if (this.analysis.fields.size() > 0) {
            for (int i = 0; i < k.columns.length; i++) {
                if (k.columns[i].name.equals(this.analysis.fields.get(0).alias)) {
                    desc = this.analysis.fields.get(0).descending;
                    break;
                }
            }
        }

        for (int i = 0; i < k.columns.length; i++) {
            Index.Column d = k.columns[i];

            ExprNodes.AliasExpr f = null;
            for (ExprNodes.AliasExpr b : fs) {
                if (d.name.equals(b.alias)) {
                    f = b;
                    break;
                }
            }
            if (f != null) {
                dt[i] = new ExprNodes.AliasExpr(f.alias, f.expr, desc);
            } else {
                dt[i] = new ExprNodes.AliasExpr(d.name, ExprNodes.StringExpr.create(this.schema, d.name), desc);
            }
        }
        return ExprNodes.FunctionCall.create(this.schema, k.name, dt);
    }

    /**
     * Removes repeated names and keeps the first occurrence of each, in order.
     */
    private ObjectList<String> distinctNames(ObjectList<String> names) {
        ObjectList<String> ns = new ObjectList<>();
        for (String s : names) {
            if (!ns.contains(s)) {
                ns.add(s);
            }
        }
        return ns;
    }

    private boolean tryIndexes(ObjectList<Index.Def> defs) {

        if (this.analysis.required != null) {
            ObjectList<Candidate> np = bindAll(this.analysis.required, defs);
            // The flag is true when there are no optional names or all of them are the same.
            // pickBest then prefers fewer columns among tied candidates; when false, it prefers
            // more columns.
            Candidate re = pickBest(np, this.analysis.optional == null || distinctNames(this.analysis.optional).size() == 1);
            if (re.candidate != null) {
                this.plan = bindCandidate(this.analysis.required, re);
            }
        }

        // Each later stage runs only while plan is still null.
        if (this.plan == null && this.analysis.optional != null) {
            ObjectList<Candidate> np = bindAllByName(this.analysis.optional, defs);
            Candidate re = pickBest(np, false);
            if (re.candidate != null) {
                this.plan = bindCandidate(emptyFields, re);
            }
        }

        if (this.plan == null && analysis.fields.size() > 0) {
            ObjectList<Candidate> np = scoreEach(defs);
            Candidate re = pickBest(np, true);
            if (re.candidate != null) {
                this.plan = bindCandidate(emptyFields, re);
            }
        }

        if (this.plan != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The cache is keyed by index name, so definitions that share a name share a score.
     */
    private KeyValueMap<String, Integer> scoreCache = null;

    /**
     * Counts how many ordering fields, starting from the first, match consecutive index columns,
     * beginning at the column named like the first field. With fields (b, c), columns (a, b, c)
     * score 2, columns (b, a) score 1, and columns without b score 0.
     */
    private int scoreOf(Index.Def k) {
        if (this.scoreCache == null) {
            this.scoreCache = new KeyValueMap<String, Integer>();
        }
        Integer p = this.scoreCache.get(k.name);
        if (p != null) {
            return p;
        }
        int score = 0;
        ObjectList<ExprNodes.AliasExpr> fields = this.analysis.fields;
        Index.Column[] dt = k.columns;
        if (fields.size() >= 1) {

            for (int i = 0; i < dt.length; i++) {
                if (dt[i].name.equals(fields.get(0).alias)) {
                    score = 1;
                    for (int j = 1; j < fields.size(); j++) {
                        if (dt.length > i + j && dt[i + j].name.equals(fields.get(j).alias)) {
                            score++;
                        } else {
                            break;
                        }
                    }
                    break;
                }
            }

        }
        this.scoreCache.putNew(k.name, score);
        return score;
    }

    /**
     * Sorts in ascending order and returns the last element, so the highest score wins. Ties with
     * a positive score fall back to the ordering score, then rank a primary index higher, then
     * compare column counts in the direction c sets. Entries with score 0 carry a null definition,
     * so when nothing matches, the caller receives a null candidate and skips it.
     */
    private Candidate pickBest(ObjectList<Candidate> candidates, final boolean c) {

        if (candidates.size() < 1) {
            return new Candidate(null, 0);
        }
        candidates.sort(new Comparer<Candidate>() {
            @Override
            public int compare(Candidate x, Candidate y) {
                int r = Integer.compare(x.score, y.score);
                if (r == 0 && x.score > 0) {
                    if (x.candidate.name.equals(y.candidate.name)) {
                        return 0;
                    }
                    r = Integer.compare(QueryPlanner.this.scoreOf(x.candidate), QueryPlanner.this.scoreOf(y.candidate));

                    if (r == 0) {

                        if (x.candidate.isPrimary()) {
                            return 1;
                        }
                        if (y.candidate.isPrimary()) {
                            return -1;
                        }

                        r = x.candidate.columns.length - y.candidate.columns.length;
                        if (c) {
                            r = 0 - r;
                        }
                    }
                }
                return r;
            }
        });
        return candidates.get(candidates.size() - 1);
    }

    private ObjectList<Candidate> bindAll(ExprNodes.AliasExpr[] fs, ObjectList<Index.Def> defs) {

        ObjectList<Candidate> re = new ObjectList<>();
        for (Index.Def k : defs) {
            re.add(bindOne(fs, k));
        }
        return re;
    }

    /**
     * Uses one of two scorings. If fs is no longer than the index and each of its first fs.length
     * columns is one of the field aliases, the score is 1<<25 plus twice the ordering score, plus
     * 1 when the first field names the first column. Otherwise, each leading column found at field
     * position j adds 2^(fs.length - j), stopping at the first column not found. With fs (a, b)
     * and columns (b, c), that gives 2. Another 1<<23 is added when there are several fields and
     * the first one names the first column.
     */
    private Candidate bindOne(ExprNodes.AliasExpr[] fs, Index.Def k) {

        Index.Column[] dt = k.columns;
        if (fs.length <= dt.length) {
            ObjectList<String> names = new ObjectList<>();
            for (ExprNodes.AliasExpr f : fs) {
                names.add(f.alias);
            }
            boolean notin = false;
            for (int i = 0; i < dt.length; i++) {
                if (i >= names.size()) {
                    break;
                }
                if (!names.contains(dt[i].name)) {
                    notin = true;
                    break;
                }
            }
            if (notin == false) {
                int score = 1 << 25;

                int fieldScore = scoreOf(k);
                if (fieldScore > 0) {

                    score += fieldScore * 2;
                }
                if (fs[0].alias.equals(dt[0].name)) {

                    score++;
                }
                return new Candidate(k, score);
            }
        }

        Candidate re = new Candidate(null, 0);

        for (int i = 0; i < dt.length; i++) {
            boolean contains = false;
            for (int j = 0; j < fs.length; j++) {
                if (dt[i].name.equals(fs[j].alias)) {
                    contains = true;

                    double score = Math.pow(2.0, fs.length - j);
                    re = new Candidate(k, (int) (re.score + score));
                    break;
                }
            }
            if (!contains) {
                break;
            }
        }
        if (fs.length > 1 && re.score > 0) {
            if (fs[0].alias.equals(dt[0].name)) {

                re = new Candidate(k, re.score + (1 << 23));
            }
        }

        return re;
    }

    /**
     * Scores each index by ordering fields alone; an index with no match gets a null candidate.
     */
    private ObjectList<Candidate> scoreEach(ObjectList<Index.Def> defs) {
        ObjectList<Candidate> candidates = new ObjectList<>();
        for (Index.Def k : defs) {
            Candidate re = new Candidate(null, 0);
            int fieldScore = scoreOf(k);
            if (fieldScore > 0) {
                re = new Candidate(k, fieldScore);
            }
            candidates.add(re);
        }
        return candidates;
    }

    private ObjectList<Candidate> bindAllByName(ObjectList<String> names, ObjectList<Index.Def> defs) {

        ObjectList<Candidate> re = new ObjectList<>();
        for (Index.Def k : defs) {
            re.add(bindOneByName(names, k));
        }
        return re;
    }

    /**
     * Adds 1 for every matching pair of name and column, so a repeated name counts again. Another
     * 256 is added when there are several names and the first names the first column: names (a, b)
     * with columns (a, c) score 257.
     */
    private Candidate bindOneByName(ObjectList<String> names, Index.Def k) {

        Index.Column[] dt = k.columns;
        Candidate re = new Candidate(null, 0);

        for (String name : names) {
            for (int i = 0; i < dt.length; i++) {
                if (dt[i].name.equals(name)) {
                    re = new Candidate(k, re.score + 1);
                }
            }
        }

        if (names.size() > 1 && re.score > 0) {
            if (names.get(0).equals(dt[0].name)) {

                re = new Candidate(k, re.score + (1 << 8));
            }
        }

        return re;
    }
}
