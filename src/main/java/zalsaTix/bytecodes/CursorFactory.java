/*
 * Turns a CAST query expression into a typed enumerable. The dispatcher unwraps the cast and the
 * star expression inside it. CursorPlan then reads the case expression's clauses into sort keys, a
 * range and a where filter, and opens the named table through the transaction. It stacks the index
 * scan, filter, sort and limit enumerables in that order, and CastEnumerable wraps the result. The
 * plan's store field is set only inside buildCursor, so it must not be read before that call.
 */
package zalsaTix.bytecodes;

public final class CursorFactory {

	@SuppressWarnings("unchecked")
	public static <V> Enumerable<V> openCursor(DbTransaction tran,
			ExprBuilder.Node expr, long take, boolean strict) {
		return Dispatcher.openCursor(tran, expr, take, strict);
	}

	static final class Dispatcher {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public static <V> Enumerable<V> openCursor(DbTransaction tran,
				ExprBuilder.Node expr, long take, boolean strict) {
			// Only CAST nodes are handled here; every other kind goes to Errors.fatal.
			if (expr.kind == ExprKind.CAST) {
				ExprNodes.CastExpr e = new ExprNodes.CastExpr(expr);
				ExprNodes.StarExpr ee = new ExprNodes.StarExpr(e.expr);
				CursorPlan plan = new CursorPlan(tran, ee.source);
				Enumerable<EntityArgs> cursor = plan.buildCursor(take);
				if (cursor != null) {
					return new CastEnumerable(e.type, plan.store, cursor,
							strict);
				}
				return null;
			}
			return Errors.fatal();
		}
	}

	static class CursorPlan {
		private final DbTransaction source;
		private final ExprBuilder.Node expression;
		public WriteSession store;

		public CursorPlan(DbTransaction source, ExprBuilder.Node expr) {
			this.source = source;
			this.expression = expr;
		}

		public static class Clauses {
			public ObjectList<ExprNodes.BoolExpr> keys;
			public ExprNodes.RangeExpr range;
			public ExprNodes.UnaryExpr where;
		}

		public static OptionalResult<Clauses> parseClauses(ExprNodes.CaseExpr clause) {
			ObjectList<ExprNodes.BoolExpr> keys = null;
			ExprNodes.RangeExpr range = null;
			ExprNodes.UnaryExpr where = null;
			// Clauses come from the third child of the case expression. BOOL children are kept in
			// order as sort keys, while a later RANGE or UNARY child replaces an earlier one of
			// the same kind.
			ExprBuilder.Node[] items = clause.third.children;
			for (int i = 0; i < items.length; i++) {
				ExprBuilder.Node item = items[i];
				if (item.kind == ExprKind.BOOL) {
					if (keys == null) {
						keys = new ObjectList<>();
					}
					keys.add(new ExprNodes.BoolExpr(item));
				} else if (item.kind == ExprKind.RANGE) {
					range = new ExprNodes.RangeExpr(item);
				} else if (item.kind == ExprKind.UNARY) {
					where = new ExprNodes.UnaryExpr(item);

					// A constant where operand is evaluated once, with no record. If it is false,
					// no row can match, so the empty result makes buildCursor return an empty
					// enumerable without opening the table.
					if (Analysis.isConstant(where.operand)) {
						if (!(Boolean) ExprEval.eval(where.operand,
								(EntityArgs) null)) {
							return OptionalResult.empty();
						}
					}
				}
			}
			Clauses clauses = new Clauses();
			clauses.range = range;
			clauses.keys = keys;
			clauses.where = where;
			return OptionalResult.of(clauses);
		}

		private Enumerable<EntityArgs> buildCursor(long take) {
			ExprNodes.CaseExpr tree = new ExprNodes.CaseExpr(expression);

			OptionalResult<Clauses> found = parseClauses(tree);

			if (!found.present) {
				return ValueHolder.empty();
			}

			ObjectList<ExprNodes.BoolExpr> cmp = found.value.keys;
			ExprNodes.RangeExpr range = found.value.range;
			ExprNodes.UnaryExpr filter = found.value.where;

			// The fourth child is the call that names the table. Its argument aliases feed the
			// range analysis, and a null descending flag on the first argument counts as
			// ascending.
			ExprNodes.FunctionCall f = new ExprNodes.FunctionCall(tree.fourth);
			ExprNodes.AliasExpr[] args = f.args;

			this.store = this.source.getTable(f.name);
			Source<EntityArgs> store = this.store.commit();
			Enumerable<EntityArgs> cursor = QueryEnumerable.create(store,
					this.store.pageId,
					args[0].descending == null ? false : args[0].descending, args,
					this.store.getKeyComparer());
			// A shared counter. preload always zeroes it, so only the first call that runs does
			// any preloading.
			long[] remaining = { take };
			// Filtering comes before sorting, so only matching rows are collected and sorted. The
			// limit is applied last, so offset and count apply to the filtered, sorted sequence.
			if (filter != null) {
				preload(this.store, cursor, true, remaining);
				cursor = new FilterByExpression(cursor, this.store,
						filter.operand);
			}

			if (cmp != null && cmp.size() > 0) {
				preload(this.store, cursor, true, remaining);
				cursor = SortedEnumerable.create(cursor, this.store, cmp);
			}

			if (range != null) {
				cursor = new LimitEnumerable(cursor, range.offset, range.count);
			}
			// Preload the leading records of the final cursor
			preload(this.store, cursor, false, remaining);
			return cursor;
		}

		static void preload(WriteSession store, Enumerable<EntityArgs> items,
				boolean loadLocal, long[] remaining) {
			// A take of zero or less skips preloading. Otherwise records are collected until
			// remaining is used up: with take 3 the first three are kept, and at least one is kept
			// whenever the source has any. They are sorted by their block info, then loaded either
			// locally or as bytes from the store.
			if (remaining[0] > 0) {
				long count = remaining[0];
				ObjectList<EntityArgs> selected = new ObjectList<EntityArgs>(256);
				for (EntityArgs r : IterableAdapter.of(items)) {
					selected.add(r);
					count--;
					if (count <= 0) {
						break;
					}
				}
				selected.sort(new Comparer<EntityArgs>() {
					public int compare(EntityArgs x, EntityArgs y) {
						return BlockId.comparator.compare(x.getInfo(),
								y.getInfo());
					}
				});
				for (EntityArgs r : selected) {
					if (loadLocal) {
						r.getLocal(store);
					} else {
						r.getBytes(store);
					}
				}
			}
			remaining[0] = 0;
		}
	}
}
